/*
 * A name/value string pair that can be used as an HTTP request parameter and can also be written
 * to a Parcel. writeToParcel writes the name and then the value, and the private Parcel
 * constructor reads them back in that order. CREATOR builds instances through that constructor.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.http.NameValuePair;

public class ParcelableNameValuePair implements Parcelable, NameValuePair {
	
	 public static final Parcelable.Creator<ParcelableNameValuePair> CREATOR
	 = new Parcelable.Creator<ParcelableNameValuePair>() {
		 @Override
		 public ParcelableNameValuePair createFromParcel(Parcel in) {
		     return parseParcel(in);
		 }
		
		@Override
		public ParcelableNameValuePair[] newArray(int size) {
			return newParcelArray(size);
		}
		
		public ParcelableNameValuePair parseParcel(Parcel in) {
			return new ParcelableNameValuePair(in);
		}
		
		public ParcelableNameValuePair[] newParcelArray(int size) {
			return new ParcelableNameValuePair[size];
		}
	};
	
	public ParcelableNameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}

	String name, value;
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}

	private ParcelableNameValuePair(Parcel in) {
		name = in.readString();
		value = in.readString();
	}
	
	@Override
	public String toString() {
		// For example, name "lang" and value "en" give "lang=en". A null value prints as
		// "lang=null", and nothing is URL-encoded.
		return name + "=" + value;
	}
	
}
