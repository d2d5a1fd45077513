/*
 * Holds one answer option of a voting poll question, filled from JSON by Gson through the
 * SerializedName keys and passed between Android components as a Parcelable. Every server value is
 * kept as a String, including sort order, vote count and percentage. The selected flag is local UI
 * state only: transient keeps it out of Gson, and it is not written to the parcel, so a copy
 * rebuilt from a parcel always starts unselected.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Option implements Parcelable {

    /**
     * Each SerializedName gives the JSON key Gson reads into the field below it; the Java names
     * can differ from the keys, for example imageUrl is filled from imageurl.
     */
    @SerializedName("color")
    private String color;
    @SerializedName("id")
    private String id;
    @SerializedName("imageurl")
    private String imageUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("optiontype")
    private String optionType;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("votingpollquestionid")
    private String votingPollQuestionId;
    /**
     * Vote count and percentage arrive as strings, so any arithmetic on them needs parsing first.
     */
    @SerializedName("answervotecount")
    private String answerVoteCount;
    @SerializedName("percentage")
    private String percentage;

    /**
     * transient makes Gson skip this field on both read and write, and writeToParcel leaves it out
     * too.
     */
    private transient boolean selected;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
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

    public String getOptionType() {
        return optionType;
    }

    public void setOptionType(String optionType) {
        this.optionType = optionType;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getVotingPollQuestionId() {
        return votingPollQuestionId;
    }

    public void setVotingPollQuestionId(String votingPollQuestionId) {
        this.votingPollQuestionId = votingPollQuestionId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAnswerVoteCount() {
        return answerVoteCount;
    }

    public void setAnswerVoteCount(String answerVoteCount) {
        this.answerVoteCount = answerVoteCount;
    }

    public String getPercentage() {
        return percentage;
    }

    public void setPercentage(String percentage) {
        this.percentage = percentage;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in Option(Parcel); a new field has to be added at
        // the same position in both.
        dest.writeString(this.color);
        dest.writeString(this.id);
        dest.writeString(this.imageUrl);
        dest.writeString(this.name);
        dest.writeString(this.optionType);
        dest.writeString(this.sortOrder);
        dest.writeString(this.votingPollQuestionId);
        dest.writeString(this.answerVoteCount);
        dest.writeString(this.percentage);
    }

    /**
     * No-arg constructor used when building an Option directly or when Gson creates one.
     */
    public Option() {
    }

    protected Option(Parcel in) {
        this.color = in.readString();
        this.id = in.readString();
        this.imageUrl = in.readString();
        this.name = in.readString();
        this.optionType = in.readString();
        this.sortOrder = in.readString();
        this.votingPollQuestionId = in.readString();
        this.answerVoteCount = in.readString();
        this.percentage = in.readString();
    }

    /**
     * Android looks up this static CREATOR field to rebuild Option objects and arrays when a
     * parcel is unmarshalled.
     */
    public static final Parcelable.Creator<Option> CREATOR = new Parcelable.Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel source) {
            return new Option(source);
        }


        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }


    };
}
