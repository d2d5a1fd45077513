/*
 * Holds a voting call's outcome: a result object, the request it answers, a status and a message.
 * It is filled through setters and can be copied through a Parcel. PollsFragment reads the status,
 * message and result; the request is set and parcelled but has no getter here.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

public class VotingResponseObject implements Parcelable {

    /**
     * Holds the loaded data; writeToParcel casts it to Parcelable, so only a Parcelable or null
     * can be parcelled.
     */
    private Object result;
    private VotingRequestObject request;
    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public void setRequest(VotingRequestObject requestObject) {
        this.request = requestObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes in the order the Parcel constructor reads: result, request, status, message.
        dest.writeParcelable((Parcelable) this.result, flags);
        dest.writeParcelable(this.request, flags);
        dest.writeString(this.status);
        dest.writeString(this.message);
    }

    public static final Parcelable.Creator<VotingResponseObject> CREATOR = new Parcelable.Creator<VotingResponseObject>() {
        @Override
        public VotingResponseObject createFromParcel(Parcel source) {
            return new VotingResponseObject(source);
        }

        @Override
        public VotingResponseObject[] newArray(int size) {
            return new VotingResponseObject[size];
        }
    };

    public VotingResponseObject() {
    }

    protected VotingResponseObject(Parcel in) {
        // Rebuilds nested objects through their CREATOR, found with the given class loader, in the
        // order writeToParcel wrote them.
        this.result = in.readParcelable(VotingResponseObject.class.getClassLoader());
        this.request = in.readParcelable(VotingRequestObject.class.getClassLoader());
        this.status = in.readString();
        this.message = in.readString();
    }
}
