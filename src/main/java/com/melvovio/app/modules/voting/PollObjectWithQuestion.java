/*
 * Pairs one poll's details with its list of questions. Gson fills them from the polldetails and
 * questiondata keys, and the pair can be passed between components as a Parcelable. The poll
 * travels through writeParcelable and PollObject's own CREATOR. The questions go through
 * writeTypedList and createTypedArrayList with PollQuestionObject.CREATOR, so writer and reader
 * must keep the same order.
 */
package com.melvovio.app.modules.voting;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PollObjectWithQuestion implements Parcelable {

    @SerializedName("polldetails")
    private PollObject pollDetails;
    @SerializedName("questiondata")
    private List<PollQuestionObject> questionData;


    /**
     * Gets
     *
     * @return Value of the pollDetails
     */
    public PollObject getPollDetails() {
        return pollDetails;
    }

    /**
     * Gets
     *
     * @return Value of the questionData
     */
    public List<PollQuestionObject> getQuestionData() {
        return questionData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The no-arg constructor lets Gson and callers create an empty instance whose fields stay null
     * until they are filled.
     */
    public PollObjectWithQuestion() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.pollDetails, flags);
        dest.writeTypedList(this.questionData);
    }

    /**
     * Reads in the order writeToParcel wrote. A null question list comes back as null, not empty.
     */
    protected PollObjectWithQuestion(Parcel in) {
        this.pollDetails = in.readParcelable(PollObject.class.getClassLoader());
        this.questionData = in.createTypedArrayList(PollQuestionObject.CREATOR);
    }

    public static final Creator<PollObjectWithQuestion> CREATOR = new Creator<PollObjectWithQuestion>() {
        public PollObjectWithQuestion createFromParcel(Parcel source) {
            return new PollObjectWithQuestion(source);
        }

        public PollObjectWithQuestion[] newArray(int size) {
            return new PollObjectWithQuestion[size];
        }
    };

}
