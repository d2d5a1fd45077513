/*
 * Holds a name and a value string, exposes them through the Apache HTTP NameValuePair interface,
 * and can be written to and rebuilt from a Parcel. writeToParcel writes the name and then the
 * value, and the private Parcel constructor, reachable only through CREATOR, reads them in the
 * same order, so null strings survive the round trip.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

public class ParcelableNameValuePair implements Parcelable, NameValuePair {
	public ParcelableNameValuePair(String key, String value){
		name = key;
		this.value = value;
		
	}
	String value;
	String name;
	public String getName() {return name;}
	public String getValue() {return value;}

	public static final Parcelable.Creator<ParcelableNameValuePair> CREATOR = new Parcelable.Creator<ParcelableNameValuePair>() {
		@Override
		public ParcelableNameValuePair createFromParcel(Parcel source) {
			return new ParcelableNameValuePair(source);
		}

		@Override
		public ParcelableNameValuePair[] newArray(int size) {
			return new ParcelableNameValuePair[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
		
	}
	private ParcelableNameValuePair(Parcel readFrom) {
		name = readFrom.readString();
		value=readFrom.readString();
	}
	
	/**
	 * A null part prints as the text null; for example, name "q" with value null gives "q=null".
	 */
	public String toString() {return name+"="+value;};

}
