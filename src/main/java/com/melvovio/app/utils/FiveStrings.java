/*
 * Plain holder for five strings set at construction. Only the fourth can be replaced later,
 * through setFourth, and the rest stay as passed.
 */
package com.melvovio.app.utils;

public class FiveStrings {
	private String first, second, third, fourth, fifth;
	
	public String getFirst()
	{
		return this.first;
	}
	
	public String getSecond()
	{
		return this.second;
	}
	
	public String getThird()
	{
		return this.third;
	}
	
	public String getFourth()
	{
		return this.fourth;
	}
	
	public String getFifth()
	{
		return this.fifth;
	}
	
	public void setFourth(String fourth)
	{
		this.fourth = fourth;
	}
	
	public FiveStrings(String first, String second, String third, String fourth, String fifth)
	{
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
	}
}
