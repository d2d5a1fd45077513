/*
 * Carries request parameters, an anonymous flag, a token and a payload for a voting call, and
 * writes them to and reads them from a Parcel.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

public class VotingRequestObject implements Parcelable {

    /**
     * writeToParcel casts this field, so it must be Parcelable or null when written.
     */
    private Object payload;
    private List<ParcelableNameValuePair> params;
    private boolean anonymous;
    private String token;

    public VotingRequestObject(List<ParcelableNameValuePair> params, boolean anonymous) {
        this.params = params;
        this.anonymous = anonymous;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match the Parcel constructor: params, anonymous as one byte, token, payload.
        dest.writeTypedList(params);
        dest.writeByte(this.anonymous ? (byte) 1 : (byte) 0);
        dest.writeString(this.token);
        dest.writeParcelable((Parcelable) this.payload, flags);
    }

    public static final Parcelable.Creator<VotingRequestObject> CREATOR = new Parcelable.Creator<VotingRequestObject>() {
        @Override
        public VotingRequestObject createFromParcel(Parcel source) {
            return new VotingRequestObject(source);
        }

        @Override
        public VotingRequestObject[] newArray(int size) {
            return new VotingRequestObject[size];
        }
    };

    protected VotingRequestObject(Parcel in) {
        // Reads in the order writeToParcel wrote; a changed order corrupts every field after it.
        this.params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.anonymous = in.readByte() != 0;
        this.token = in.readString();
        // The payload's class is resolved with this class's loader.
        this.payload = in.readParcelable(VotingRequestObject.class.getClassLoader());
    }
}
