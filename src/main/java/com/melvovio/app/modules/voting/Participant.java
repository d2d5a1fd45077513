/*
 * Holds a poll participant's first name, name, id and image URL as Gson reads them from JSON, and
 * carries them between Android components as a Parcelable. The parcel stores all five string
 * fields in a fixed order, and the Parcel constructor reads them back in that same order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Participant implements Parcelable {

    @SerializedName("firstname")
    private String firstName;
    @SerializedName("id")
    private String id;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("name")
    private String name;
    /**
     * Has no SerializedName, so under Gson's default naming it maps to a JSON key lastName; it has
     * a setter and travels through the parcel, but there is no getter here.
     */
    private String lastName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // lastName is written last, so a parcel holds firstName, id, imageUrl, name, lastName, and
        // the constructor below must read in that order.
        dest.writeString(this.firstName);
        dest.writeString(this.id);
        dest.writeString(this.imageUrl);
        dest.writeString(this.name);
        dest.writeString(this.lastName);
    }

    public Participant() {
    }

    protected Participant(Parcel in) {
        this.firstName = in.readString();
        this.id = in.readString();
        this.imageUrl = in.readString();
        this.name = in.readString();
        this.lastName = in.readString();
    }

    /**
     * Static CREATOR that Android uses to rebuild Participant objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<Participant> CREATOR = new Parcelable.Creator<Participant>() {
        @Override
        public Participant createFromParcel(Parcel source) {
            return new Participant(source);
        }


        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }


    };
}
