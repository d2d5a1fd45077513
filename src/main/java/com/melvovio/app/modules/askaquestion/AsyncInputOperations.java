/*
 * Wraps an integer operation id and an arbitrary payload so the pair can be written to and rebuilt
 * from a Parcel. writeToParcel writes the id and then the payload, and the protected Parcel
 * constructor, reached through CREATOR, reads them back in that same order.
 */
package com.melvovio.app.modules.askaquestion;

import android.os.Parcel;
import android.os.Parcelable;

public class AsyncInputOperations implements Parcelable{
	private int operationId;
	/**
	 * Being volatile, a payload reference written by one thread is visible to the others, though
	 * only the constructors ever assign it.
	 */
	private volatile Object payload;
	public AsyncInputOperations(int opId,Object data) {
		operationId=opId;
		payload=data;
	}
	public int getOperationId() {return operationId;}
	public Object getPayload() {return payload;}

	public static final Parcelable.Creator<AsyncInputOperations> CREATOR = new Parcelable.Creator<AsyncInputOperations>() {
		@Override
		public AsyncInputOperations createFromParcel(Parcel source) {
			return new AsyncInputOperations(source);
		}
	
		@Override
		public AsyncInputOperations[] newArray(int size) {
			return new AsyncInputOperations[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(operationId);
		// the payload is expected to be Parcelable (or null)
		dest.writeParcelable((Parcelable) payload, flags);		
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads must mirror writeToParcel: the int first, then the parcelable, whose concrete class is
	 * resolved with this class's own class loader.
	 */
	protected AsyncInputOperations(Parcel readFrom) {
		operationId = readFrom.readInt();
		payload = readFrom.readParcelable(AsyncInputOperations.class.getClassLoader());
	}
}
