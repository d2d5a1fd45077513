/*
 * Bundles a request, either a list of name/value pairs with a boolean flag or a single text
 * string, plus an optional attachment, so it can travel in a Parcel. Each constructor sets only
 * its own fields, leaving the others null or false. writeToParcel writes the list, flag byte, text
 * and attachment, and the Parcel constructor reads them in exactly that order.
 */
package com.melvovio.app.modules.askaquestion;

import com.melvovio.app.utils.network.ParcelableNameValuePair;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class QuestionRequestObject implements Parcelable {
	private  Object attachment;
	public Object getAttachment() {
		return attachment;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public QuestionRequestObject(List<ParcelableNameValuePair> questions2,
			boolean isMultiSession2) {
		questions = questions2;
		flag = isMultiSession2;
	}

	/**
	 * Leaves questions null, so writeTypedList writes a length of -1 and createTypedArrayList
	 * reads it back as null.
	 */
	public QuestionRequestObject(String textToPost) {
		text = textToPost;
	}

	private List<ParcelableNameValuePair> questions;
	private boolean flag;
	private String text;
	
	public List<ParcelableNameValuePair> getQuestions() {return questions;}
	public boolean isFlag() {return flag;}
	public String getText() {return text;}

	public static final Parcelable.Creator<QuestionRequestObject> CREATOR = new Parcelable.Creator<QuestionRequestObject>() {
		
		@Override
		public QuestionRequestObject createFromParcel(Parcel source) {
			return new QuestionRequestObject(source);
		}
		
		@Override
		public QuestionRequestObject[] newArray(int size) {
			return new QuestionRequestObject[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(questions);
		// The flag travels as a single byte: true is written as 1, and any nonzero byte reads back
		// as true.
		dest.writeByte((byte) (flag ? 1 : 0));
		dest.writeString(text);
		// Because of the cast, the attachment must be Parcelable or null, and any other object
		// throws a ClassCastException here.
		dest.writeParcelable((Parcelable) attachment, flags);
	}
	
	protected QuestionRequestObject(Parcel readFrom){
		questions=readFrom.createTypedArrayList(ParcelableNameValuePair.CREATOR);
		flag=(readFrom.readByte() != 0);
		text=readFrom.readString();
		attachment=readFrom.readParcelable(QuestionRequestObject.class.getClassLoader());
	};

}
