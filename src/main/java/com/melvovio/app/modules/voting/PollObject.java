/*
 * Holds one voting poll that is filled in one of three ways: by Gson from JSON, from local
 * database rows, or from a Parcel passed between Android components. Every scalar field is a
 * String, including flags, timestamps, sort order and count, so callers parse the values
 * themselves. writeToParcel and CREATOR must handle the fields in exactly the same order, because
 * a Parcel is read back by position. fromCursor turns a poll cursor into objects, and for each
 * poll it runs a second query on the participants table to attach up to five participants.
 */
package com.melvovio.app.modules.voting;

import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.melvovio.app.utils.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class PollObject  implements Parcelable {

    /**
     * The value under the id key is the poll's identity. fromCursor reads it from the id column
     * and uses it to look up the poll's participants.
     */
    @Expose
    @SerializedName("id")
    private String pollId;
    @Expose
    @SerializedName("eventid")
    private String eventId;
    @Expose
    @SerializedName("launcherid")
    private String launcherId;
    @Expose
    @SerializedName("sessionid")
    private String sessionId;
    @Expose
    @SerializedName("name")
    private String name;
    /**
     * This and the other yes/no style fields (visible, displayParticipants, the show flags,
     * allowMultipleSubmission, isDeleted, isVoteSubmitted) are stored as raw strings. Nothing in
     * this class compares or converts them.
     */
    @Expose
    @SerializedName("isactive")
    private String isActive;
    @Expose
    @SerializedName("visible")
    private String visible;
    @Expose
    @SerializedName("displayparticipants")
    private String displayParticipants;
    @Expose
    @SerializedName("votingpollpermission")
    private String votingPollPermission;
    @Expose
    @SerializedName("charttype")
    private String chartType;
    @Expose
    @SerializedName("scheduledfromtimestamp")
    private String scheduledFromTimestamp;
    @Expose
    @SerializedName("scheduledtotimestamp")
    private String scheduledToTimestamp;
    @Expose
    @SerializedName("showinpolloverviewinapp")
    private String showInPollOverviewInApp;
    @Expose
    @SerializedName("showresultsinapp")
    private String showResultsInApp;
    @Expose
    @SerializedName("showinactivityfeed")
    private String showInActivityFeed;
    @Expose
    @SerializedName("allowmultiplesubmission")
    private String allowMultipleSubmission;
    @Expose
    @SerializedName("confirmationtext")
    private String confirmationText;
    @Expose
    @SerializedName("timestampcreated")
    private String timestampCreated;
    @Expose
    @SerializedName("sortorder")
    private String sortOrder;
    @Expose
    @SerializedName("isdeleted")
    private String isDeleted;
    /**
     * This field has no getter or setter. Only Gson and the parcel code read or write it, and
     * fromCursor leaves it untouched.
     */
    @Expose
    @SerializedName("votingpollid")
    private String votingPollId;
    @Expose
    @SerializedName("pollcount")
    private String pollCount;
    @Expose
    @SerializedName("isvotesubmitted")
    private String isVoteSubmitted;
    /**
     * The list starts empty rather than null, so a freshly constructed object can be iterated
     * without a null check. Gson or setParticipants may replace it.
     */
    @Expose
    @SerializedName("participants")
    private List<Participant> participants = new ArrayList<Participant>();

    /**
     * @return The pollId
     */
    public String getPollId() {
        return pollId;
    }

    /**
     * @param pollId The pollId
     */
    public void setPollId(String pollId) {
        this.pollId = pollId;
    }

    /**
     * @return The eventId
     */
    public String getEventId() {
        return eventId;
    }

    /**
     * @param eventId The eventId
     */
    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * @return The launcherId
     */
    public String getLauncherId() {
        return launcherId;
    }

    /**
     * @param launcherId The launcherId
     */
    public void setLauncherId(String launcherId) {
        this.launcherId = launcherId;
    }

    /**
     * @return The sessionId
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * @param sessionId The sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The isActive
     */
    public String getIsActive() {
        return isActive;
    }

    /**
     * @param isActive The isActive
     */
    public void setIsActive(String isActive) {
        this.isActive = isActive;
    }

    /**
     * @return The visible
     */
    public String getVisible() {
        return visible;
    }

    /**
     * @param visible The visible
     */
    public void setVisible(String visible) {
        this.visible = visible;
    }

    /**
     * @return The displayParticipants
     */
    public String getDisplayParticipants() {
        return displayParticipants;
    }

    /**
     * @param displayParticipants The displayParticipants
     */
    public void setDisplayParticipants(String displayParticipants) {
        this.displayParticipants = displayParticipants;
    }

    /**
     * @return The votingPollPermission
     */
    public String getVotingPollPermission() {
        return votingPollPermission;
    }

    /**
     * @param votingPollPermission The votingPollPermission
     */
    public void setVotingPollPermission(String votingPollPermission) {
        this.votingPollPermission = votingPollPermission;
    }

    /**
     * @return The chartType
     */
    public String getChartType() {
        return chartType;
    }

    /**
     * @param chartType The chartType
     */
    public void setChartType(String chartType) {
        this.chartType = chartType;
    }

    /**
     * @return The scheduledFromTimestamp
     */
    public String getScheduledFromTimestamp() {
        return scheduledFromTimestamp;
    }

    /**
     * @param scheduledFromTimestamp The scheduledFromTimestamp
     */
    public void setScheduledFromTimestamp(String scheduledFromTimestamp) {
        this.scheduledFromTimestamp = scheduledFromTimestamp;
    }

    /**
     * @return The scheduledToTimestamp
     */
    public String getScheduledToTimestamp() {
        return scheduledToTimestamp;
    }

    /**
     * @param scheduledToTimestamp The scheduledToTimestamp
     */
    public void setScheduledToTimestamp(String scheduledToTimestamp) {
        this.scheduledToTimestamp = scheduledToTimestamp;
    }

    /**
     * @return The showInPollOverviewInApp
     */
    public String getShowInPollOverviewInApp() {
        return showInPollOverviewInApp;
    }

    /**
     * @param showInPollOverviewInApp The showInPollOverviewInApp
     */
    public void setShowInPollOverviewInApp(String showInPollOverviewInApp) {
        this.showInPollOverviewInApp = showInPollOverviewInApp;
    }

    /**
     * @return The showResultsInApp
     */
    public String getShowResultsInApp() {
        return showResultsInApp;
    }

    /**
     * @param showResultsInApp The showResultsInApp
     */
    public void setShowResultsInApp(String showResultsInApp) {
        this.showResultsInApp = showResultsInApp;
    }

    /**
     * @return The showInActivityFeed
     */
    public String getShowInActivityFeed() {
        return showInActivityFeed;
    }

    /**
     * @param showInActivityFeed The showInActivityFeed
     */
    public void setShowInActivityFeed(String showInActivityFeed) {
        this.showInActivityFeed = showInActivityFeed;
    }

    /**
     * @return The allowMultipleSubmission
     */
    public String getAllowMultipleSubmission() {
        return allowMultipleSubmission;
    }

    /**
     * @param allowMultipleSubmission The allowMultipleSubmission
     */
    public void setAllowMultipleSubmission(String allowMultipleSubmission) {
        this.allowMultipleSubmission = allowMultipleSubmission;
    }

    /**
     * @return The confirmationText
     */
    public String getConfirmationText() {
        return confirmationText;
    }

    /**
     * @param confirmationText The confirmationText
     */
    public void setConfirmationText(String confirmationText) {
        this.confirmationText = confirmationText;
    }

    /**
     * @return The timestampCreated
     */
    public String getTimestampCreated() {
        return timestampCreated;
    }

    /**
     * @param timestampCreated The timestampCreated
     */
    public void setTimestampCreated(String timestampCreated) {
        this.timestampCreated = timestampCreated;
    }

    /**
     * @return The sortOrder
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder The sortOrder
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * @return The isDeleted
     */
    public String getIsDeleted() {
        return isDeleted;
    }

    /**
     * @param isDeleted The isDeleted
     */
    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * @return The pollCount
     */
    public String getPollCount() {
        return pollCount;
    }

    /**
     * @param pollCount The pollCount
     */
    public void setPollCount(String pollCount) {
        this.pollCount = pollCount;
    }

    public String getIsVoteSubmitted() {
        return isVoteSubmitted;
    }

    public void setIsVoteSubmitted(String isVoteSubmitted) {
        this.isVoteSubmitted = isVoteSubmitted;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * object.
     */
    public List<Participant> getParticipants() {
        return participants;
    }

    /**
     * Keeps the given reference as is. Passing null makes later calls to getParticipants return
     * null.
     */
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    /**
     * Writes the fields in a fixed sequence that createFromParcel reads back one for one. Adding,
     * removing or reordering a line here without the matching change there shifts every later
     * field. writeValue is used so that null strings survive the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.pollId);
        dest.writeValue(this.eventId);
        dest.writeValue(this.launcherId);
        dest.writeValue(this.sessionId);
        dest.writeValue(this.name);
        dest.writeValue(this.isActive);
        dest.writeValue(this.visible);
        dest.writeValue(this.displayParticipants);
        dest.writeValue(this.votingPollPermission);
        dest.writeValue(this.chartType);
        dest.writeValue(this.scheduledFromTimestamp);
        dest.writeValue(this.scheduledToTimestamp);
        dest.writeValue(this.showInPollOverviewInApp);
        dest.writeValue(this.showResultsInApp);
        dest.writeValue(this.showInActivityFeed);
        dest.writeValue(this.allowMultipleSubmission);
        dest.writeValue(this.confirmationText);
        dest.writeValue(this.timestampCreated);
        dest.writeValue(this.sortOrder);
        dest.writeValue(this.isDeleted);
        dest.writeValue(this.votingPollId);
        dest.writeValue(this.pollCount);
        dest.writeValue(this.isVoteSubmitted);
        // The participants go last as a list. If the list is null, Parcel records that, and
        // readArrayList later yields null rather than an empty list.
        dest.writeList(this.participants);
    }

    /**
     * Returns 0 because the object carries only strings and a list, with no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an object by calling the no-arg constructor and assigning the private fields
     * directly. The inner class may do this, which bypasses the setters.
     */
    public static final Creator<PollObject> CREATOR = new Creator<PollObject>() {
        public PollObject createFromParcel(Parcel in) {
            PollObject obj = new PollObject();

            // Each readValue returns the next value in the order writeToParcel used, and the cast
            // assumes a String (or null) was written at that position.
            obj.pollId = (String) in.readValue(String.class.getClassLoader());
            obj.eventId = (String) in.readValue(String.class.getClassLoader());
            obj.launcherId = (String) in.readValue(String.class.getClassLoader());
            obj.sessionId = (String) in.readValue(String.class.getClassLoader());
            obj.name = (String) in.readValue(String.class.getClassLoader());
            obj.isActive = (String) in.readValue(String.class.getClassLoader());
            obj.visible = (String) in.readValue(String.class.getClassLoader());
            obj.displayParticipants = (String) in.readValue(String.class.getClassLoader());
            obj.votingPollPermission = (String) in.readValue(String.class.getClassLoader());
            obj.chartType = (String) in.readValue(String.class.getClassLoader());
            obj.scheduledFromTimestamp = (String) in.readValue(String.class.getClassLoader());
            obj.scheduledToTimestamp = (String) in.readValue(String.class.getClassLoader());
            obj.showInPollOverviewInApp = (String) in.readValue(String.class.getClassLoader());
            obj.showResultsInApp = (String) in.readValue(String.class.getClassLoader());
            obj.showInActivityFeed = (String) in.readValue(String.class.getClassLoader());
            obj.allowMultipleSubmission = (String) in.readValue(String.class.getClassLoader());
            obj.confirmationText = (String) in.readValue(String.class.getClassLoader());
            obj.timestampCreated = (String) in.readValue(String.class.getClassLoader());
            obj.sortOrder = (String) in.readValue(String.class.getClassLoader());
            obj.isDeleted = (String) in.readValue(String.class.getClassLoader());
            obj.votingPollId = (String) in.readValue(String.class.getClassLoader());
            obj.pollCount = (String) in.readValue(String.class.getClassLoader());
            obj.isVoteSubmitted = (String) in.readValue(String.class.getClassLoader());
            // readArrayList creates a new list and replaces the empty one made by the constructor.
            // If a null list was written, this sets participants to null.
            obj.participants = in.readArrayList(Participant.class.getClassLoader());

            return obj;
        }

        // The standard Parcelable array factory, used when an array of these objects is
        // unparcelled.
        public PollObject[] newArray(int size) {
            return new PollObject[size];
        }
    };

    /**
     * Takes no state from this instance and builds one new PollObject per row. It reads the named
     * columns into the matching setters, then queries the database for that poll's participants.
     * It does not close the cursor it is given, which ends positioned past its last row.
     */
    public List<PollObject> fromCursor(Cursor votingPolls){
        List<PollObject>votingPollsObjects = new ArrayList<>();
        // Uses moveToNext instead of moveToFirst, so a fresh cursor at position -1 starts at its
        // first row. A cursor that has already been advanced starts at the row after its current
        // one. A null or empty cursor skips the loop.
        if(votingPolls != null && votingPolls.moveToNext()){
            do{
                PollObject votingPoll = new PollObject();
                // The id is held in a local variable because it keys the participant query and is
                // copied into each participant below.
                String votingPollId = votingPolls.getString(votingPolls.getColumnIndex("id"));
                votingPoll.setPollId(votingPolls.getString(votingPolls.getColumnIndex("id")));
                votingPoll.setEventId(votingPolls.getString(votingPolls.getColumnIndex("eventid")));
                votingPoll.setLauncherId(votingPolls.getString(votingPolls.getColumnIndex("launcherid")));
                votingPoll.setSessionId(votingPolls.getString(votingPolls.getColumnIndex("sessionid")));
                votingPoll.setName(votingPolls.getString(votingPolls.getColumnIndex("name")));
                votingPoll.setIsActive(votingPolls.getString(votingPolls.getColumnIndex("isactive")));
                votingPoll.setVisible(votingPolls.getString(votingPolls.getColumnIndex("visible")));
                votingPoll.setDisplayParticipants(votingPolls.getString(votingPolls.getColumnIndex("displayparticipants")));
                votingPoll.setVotingPollPermission(votingPolls.getString(votingPolls.getColumnIndex("votingpollpermission")));
                votingPoll.setChartType(votingPolls.getString(votingPolls.getColumnIndex("charttype")));
                votingPoll.setScheduledFromTimestamp(votingPolls.getString(votingPolls.getColumnIndex("scheduledfromtimestamp")));
                votingPoll.setScheduledToTimestamp(votingPolls.getString(votingPolls.getColumnIndex("scheduledtotimestamp")));
                votingPoll.setShowInPollOverviewInApp(votingPolls.getString(votingPolls.getColumnIndex("showinpolloverviewinapp")));
                votingPoll.setShowResultsInApp(votingPolls.getString(votingPolls.getColumnIndex("showresultsinapp")));
                votingPoll.setShowInActivityFeed(votingPolls.getString(votingPolls.getColumnIndex("showinactivityfeed")));
                votingPoll.setAllowMultipleSubmission(votingPolls.getString(votingPolls.getColumnIndex("allowmultiplesubmission")));
                votingPoll.setConfirmationText(votingPolls.getString(votingPolls.getColumnIndex("confirmationtext")));
                votingPoll.setTimestampCreated(votingPolls.getString(votingPolls.getColumnIndex("timestampcreated")));
                votingPoll.setSortOrder(votingPolls.getString(votingPolls.getColumnIndex("sortorder")));
                votingPoll.setIsDeleted(votingPolls.getString(votingPolls.getColumnIndex("isdeleted")));
                // Both pollcount and isvotesubmitted must be columns of the poll cursor. They are
                // read the same way as the stored columns, so a query joining or computing them
                // has to expose these exact names.
                votingPoll.setPollCount(votingPolls.getString(votingPolls.getColumnIndex("pollcount")));
                votingPoll.setIsVoteSubmitted(votingPolls.getString(votingPolls.getColumnIndex("isvotesubmitted")));
                // Opens the shared database through DatabaseHelper once per poll row. A cursor
                // with N polls therefore issues N participant queries.
                SQLiteDatabase mdb = DatabaseHelper.getDatabase();
                // LIMIT 5 caps the attached participants at five per poll, whatever the table
                // holds. A poll with 12 matching rows still ends with a list of 5.
                String selectQuery = "Select  * from participants where participants.votingpollid = ? LIMIT 5";
                // The id is bound as a query argument rather than concatenated into the SQL text.
                // String.valueOf turns a null id into the string "null".
                Cursor participants = mdb.rawQuery(selectQuery, new String[]{String.valueOf(votingPollId)});

                List<Participant> participantList = new ArrayList<>();
                // Same moveToNext pattern as the outer loop. A poll with no participant rows gets
                // an empty list, not null.
                if (participants != null && participants.moveToNext()) {
                    do {
                        Participant participant = new Participant();
                        // Participant columns are read by name: participantid, name, firstname and
                        // imageurl.
                        participant.setId(participants.getString(participants.getColumnIndex("participantid")));
                        participant.setName(participants.getString(participants.getColumnIndex("name")));
                        participant.setFirstName(participants.getString(participants.getColumnIndex("firstname")));
                        participant.setImageUrl(participants.getString(participants.getColumnIndex("imageurl")));
                        participant.setLastName(votingPollId);
                        participantList.add(participant);
                    } while (participants.moveToNext());
                }
                // Each participant cursor is closed before the next poll is read, so only one
                // inner cursor is open at a time.
                participants.close();
                votingPoll.setParticipants(participantList);

                // Polls are appended in the order the cursor returns them. No sorting by sortOrder
                // happens here.
                votingPollsObjects.add(votingPoll);
            }while(votingPolls.moveToNext());
        }
        // Returns an empty list, never null, when the cursor is null or has no rows.
        return votingPollsObjects;
    }
}
