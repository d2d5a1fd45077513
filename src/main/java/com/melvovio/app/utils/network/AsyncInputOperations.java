/*
 * Carries an integer operation code, a payload object and an optional tag as the input to an
 * AsyncOperation, and makes them Parcelable. writeToParcel writes the code, the payload and the
 * tag in that order, and the Parcel constructor reads them back in the same order, so the two must
 * change together. CREATOR builds instances through the protected Parcel constructor.
 */
package com.melvovio.app.utils.network;

import android.os.Parcel;
import android.os.Parcelable;

public class AsyncInputOperations implements Parcelable{

	 public static final Parcelable.Creator<AsyncInputOperations> CREATOR
     = new Parcelable.Creator<AsyncInputOperations>() {
		 @Override
		 public AsyncInputOperations createFromParcel(Parcel in) {
		     return parseParcel(in);
		 }

		@Override
		public AsyncInputOperations[] newArray(int size) {
			return newParcelArray(size);
		}

		public AsyncInputOperations parseParcel(Parcel in) {
			return new AsyncInputOperations(in);
		}
		
		public AsyncInputOperations[] newParcelArray(int size) {
			return new AsyncInputOperations[size];
		}
	};
	
	private int operationCode;
	
	private volatile Object payload;
	
	public AsyncInputOperations(int operationCode, Object payload) {
		this.operationCode = operationCode;
		this.payload = payload;
	}
	
	public int getOperationCode() {
		return operationCode;
	}
	
	public Object getPayload(){
		return payload;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(operationCode);
		// The payload must be Parcelable or null here; any other object fails the cast with a
		// ClassCastException.
		dest.writeParcelable((Parcelable) payload, flags);
		dest.writeString(tag);
	}
	
	protected AsyncInputOperations(Parcel in){
		operationCode = in.readInt();
		// This class's loader is used to resolve the payload's class when it is read back.
		payload = (Object) in.readParcelable(AsyncInputOperations.class.getClassLoader());
		tag = in.readString();
	}
	
	private String tag;
	
	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
}
