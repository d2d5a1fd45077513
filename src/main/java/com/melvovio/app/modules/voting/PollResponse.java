/*
 * Wraps a server reply about polls: a numeric status, an error text and the list of polls under
 * the data key. Gson fills it, and it can also be passed as a Parcelable whose read order mirrors
 * its write order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PollResponse  implements Parcelable {

    @Expose
    @SerializedName("status")
    private int statusCode;
    @Expose
    @SerializedName("error")
    private String errorMessage;
    @Expose
    @SerializedName("data")
    private List<PollObject> pollObjects = new ArrayList<PollObject>();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue boxes the int to an Integer, which is why createFromParcel casts the read
        // value back to Integer.
        dest.writeValue(this.statusCode);
        dest.writeValue(this.errorMessage);
        dest.writeList(this.pollObjects);
    }

    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<PollResponse> CREATOR = new Parcelable.Creator<PollResponse>() {

        public PollResponse createFromParcel(Parcel in) {
            PollResponse obj = new PollResponse();

            obj.statusCode = (Integer) in.readValue(int.class
                    .getClassLoader());
            obj.errorMessage = (String) in.readValue(String.class
                    .getClassLoader());
            // readList appends into the list the field initializer already created for the new
            // object. The result therefore holds exactly the written polls, each rebuilt through
            // PollObject's class loader.
            in.readList(obj.pollObjects,
                    PollObject.class.getClassLoader());

            return obj;
        }

        public PollResponse[] newArray(int size) {
            return new PollResponse[size];
        }

    };

}
