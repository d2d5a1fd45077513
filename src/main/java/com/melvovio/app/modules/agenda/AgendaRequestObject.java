/*
 * Carries the inputs of an agenda request: either a list of name/value params with a refresh flag,
 * or a session id, plus an optional search query and an extra object. It can be passed between
 * Android components because it writes these fields to a Parcel and reads them back in one fixed
 * order.
 */
package com.melvovio.app.modules.agenda;

import android.os.Parcel;
import android.os.Parcelable;

import com.melvovio.app.utils.network.ParcelableNameValuePair;

import java.util.List;

public class AgendaRequestObject implements Parcelable {
    private List<ParcelableNameValuePair> params;
    private boolean forceRefresh;
    private String sessionId;
    private String searchQuery;
    private Object extra;

    /**
     * Leaves sessionId, searchQuery and extra null.
     */
    public AgendaRequestObject(List<ParcelableNameValuePair> params, boolean forceRefresh) {
        this.params = params;
        this.forceRefresh = forceRefresh;
    }

    /**
     * Leaves params null and forceRefresh false; writeTypedList then writes a null marker, and
     * createTypedArrayList reads null back.
     */
    public AgendaRequestObject(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<ParcelableNameValuePair> getParams() {
        return params;
    }

    public boolean getForceRefresh() {
        return forceRefresh;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in the same order that the Parcel constructor reads them: params,
        // forceRefresh, sessionId, searchQuery, extra. Reordering either side corrupts every field
        // after the change.
        dest.writeTypedList(params);
        // Stored as one byte, 1 for true and 0 for false; the reader treats any nonzero byte as
        // true.
        dest.writeByte(this.forceRefresh ? (byte) 1 : (byte) 0);
        dest.writeString(this.sessionId);
        dest.writeString(this.searchQuery);
        // extra must be null or a Parcelable, or this cast throws ClassCastException.
        dest.writeParcelable((Parcelable) this.extra, flags);
    }

    protected AgendaRequestObject(Parcel in) {
        this.params = in.createTypedArrayList(ParcelableNameValuePair.CREATOR);
        this.forceRefresh = in.readByte() != 0;
        this.sessionId = in.readString();
        this.searchQuery = in.readString();
        // Uses this class's loader to create the extra object's class.
        this.extra = in.readParcelable(AgendaRequestObject.class.getClassLoader());
    }

    public static final Creator<AgendaRequestObject> CREATOR = new Creator<AgendaRequestObject>() {
        public AgendaRequestObject createFromParcel(Parcel source) {
            return new AgendaRequestObject(source);
        }

        public AgendaRequestObject[] newArray(int size) {
            return new AgendaRequestObject[size];
        }
    };

}
