package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One question of a poll with its answer options. All values are kept as the raw strings the
 * server sends.
 */
public class PollQuestionObject implements Parcelable {

    @SerializedName("id")
    private String questionId;
    @SerializedName("isanswered")
    private String isAnswered;
    @SerializedName("isdeleted")
    private String isDeleted;
    @SerializedName("name")
    private String name;
    @SerializedName("options")
    private List<Option> options;
    @SerializedName("sortorder")
    private String sortOrder;
    @SerializedName("votingpollid")
    private String votingPollId;

    /**
     * Gets
     *
     * @return Value of the questionId
     */
    public String getQuestionId() {
        return questionId;
    }

    /**
     * Sets
     *
     * @param questionId the new value of the questionId
     */
    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    /**
     * Gets
     *
     * @return Value of the isAnswered
     */
    public String getIsAnswered() {
        return isAnswered;
    }

    /**
     * Sets
     *
     * @param isAnswered the new value of the isAnswered
     */
    public void setIsAnswered(String isAnswered) {
        this.isAnswered = isAnswered;
    }

    /**
     * Gets
     *
     * @return Value of the isDeleted
     */
    public String getIsDeleted() {
        return isDeleted;
    }

    /**
     * Sets
     *
     * @param isDeleted the new value of the isDeleted
     */
    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Gets
     *
     * @return Value of the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets
     *
     * @param name the new value of the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets
     *
     * @return Value of the options
     */
    public List<Option> getOptions() {
        return options;
    }

    /**
     * Sets
     *
     * @param options the new value of the options
     */
    public void setOptions(List<Option> options) {
        this.options = options;
    }

    /**
     * Gets
     *
     * @return Value of the sortOrder
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets
     *
     * @param sortOrder the new value of the sortOrder
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Gets
     *
     * @return Value of the votingPollId
     */
    public String getVotingPollId() {
        return votingPollId;
    }

    /**
     * Sets
     *
     * @param votingPollId the new value of the votingPollId
     */
    public void setVotingPollId(String votingPollId) {
        this.votingPollId = votingPollId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public PollQuestionObject() {
    }

    /**
     * The order of writes is the parcel format and must match the Parcel constructor, including
     * options sitting between name and sortOrder.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.questionId);
        dest.writeString(this.isAnswered);
        dest.writeString(this.isDeleted);
        dest.writeString(this.name);
        // writeList writes each Option through writeValue, so Option must be Parcelable or
        // Serializable or this throws. A null list is written as length -1.
        dest.writeList(this.options);
        dest.writeString(this.sortOrder);
        dest.writeString(this.votingPollId);
    }

    protected PollQuestionObject(Parcel in) {
        this.questionId = in.readString();
        this.isAnswered = in.readString();
        this.isDeleted = in.readString();
        this.name = in.readString();
        // readList fills this fresh list and reads nothing for a length of -1. A question
        // parcelled with null options therefore comes back with an empty list, never null.
        this.options = new ArrayList<Option>();
        in.readList(this.options, Option.class.getClassLoader());
        this.sortOrder = in.readString();
        this.votingPollId = in.readString();
    }

    public static final Creator<PollQuestionObject> CREATOR = new Creator<PollQuestionObject>() {
        public PollQuestionObject createFromParcel(Parcel source) {
            return new PollQuestionObject(source);
        }

        public PollQuestionObject[] newArray(int size) {
            return new PollQuestionObject[size];
        }
    };

}
