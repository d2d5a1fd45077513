/*
 * Loads the agendasettings row for an event from the local database and turns its text flags into
 * typed values. Instances are obtained by event id through getOrCreate, whose factory builds a new
 * one from that id, while the public no-argument constructor always builds a fresh one for the
 * current event. The row may be missing, and every getter then returns its default. The two
 * session lookups reuse the my-agenda sessions query and add exact date, start-time and end-time
 * filters.
 */
package com.melvovio.app.modules.agenda;

import android.database.Cursor;

import com.melvovio.app.TCApplication;
import com.melvovio.app.cache.InstanceCache;
import com.melvovio.app.modules.agenda.AgendaTypes.ViewKind;
import com.melvovio.app.utils.CurrentEvent;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.database.DatabaseHelper;
import com.melvovio.app.utils.LoginChecker;

import java.util.ArrayList;
import java.util.List;

public class AgendaSettings extends InstanceCache{
	/**
	 * Read once in the constructor and never refreshed; each getter checks it for null.
	 */
	public DataRow settings;

	public static AgendaSettings getInstance() {
		return forEvent(CurrentEvent.getInstance().getEventId());
	}

	public static AgendaSettings forEvent(final String eventId) {
		return (AgendaSettings) getOrCreate(eventId, new Factory() {
			@Override
			public InstanceCache create() {
				return createSettings();
			}

			public AgendaSettings createSettings() {
				return new AgendaSettings(eventId);
			}
		});
	}

	public AgendaSettings() {
		this(CurrentEvent.getInstance().getEventId());
	}

	private AgendaSettings(String eventId) {
		settings = DatabaseHelper.queryFirst("agendasettings",
				"eventid", eventId);
	}
	
	/**
	 * Only "1" (in any case) gives true; "0", any other value, a missing column or a missing row
	 * all give false.
	 */
	public boolean isStoreLocally() {
		boolean res = false;
		String v = null;
		if(settings != null){
			v = settings.get("storelocally");
		}
		if(v != null){
			if(v.equalsIgnoreCase("1")){
				res = true;
			}else if(v.equalsIgnoreCase("0")){
				res = false;
			}
		}
		return res;
	}

	public boolean isMyAgendaReadOnly(){
		boolean res = false;
		String v = null;
		if(settings != null){
			v = settings.get("myagendareadonly");
		}
		if(v != null){
			if(v.equalsIgnoreCase("1")){
				res = true;
			}else if(v.equalsIgnoreCase("0")){
				res = false;
			}
		}
		return res;
	}

	/**
	 * Falls back to "both" when there is no row and, through the two-argument get, when the column
	 * has no value.
	 */
	public String getDisplayType() {
		return settings != null ? settings.get("displaytype", "both") : "both";
	}
	
	/**
	 * Matching ignores case, so "agenda_filter_bydate" gives Day; an unrecognised or missing
	 * option, or no row at all, gives Alpha.
	 */
	public ViewKind getInitialFilter() {
		if (settings != null) {
			String type = settings.get("initialfilteroption");
			if (type != null) {
				if (type.equalsIgnoreCase("AGENDA_FILTER_BYDATE"))
					return ViewKind.Day;

				if (type.equalsIgnoreCase("AGENDA_FILTER_BYALPHA"))
					return ViewKind.Alpha;

				if (type.equalsIgnoreCase("AGENDA_FILTER_BYLOCATION"))
					return ViewKind.Location;

				if (type.equalsIgnoreCase("AGENDA_FILTER_TIMELINE"))
					return ViewKind.TimeLine;

				if (type.equalsIgnoreCase("AGENDA_FILTER_BYTOPIC"))
					return ViewKind.Topic;

				if (type.equalsIgnoreCase("AGENDA_FILTER_BYTRACK"))
					return ViewKind.Track;
			}
		}
		return ViewKind.Alpha;
	}

	/**
	 * True only when all four checks pass: the current event has a launcher row with moduletypeid
	 * 95, a user is logged in, that user has an id, and storelocally is not "1". The checks are
	 * joined with &&, so later ones run only if earlier ones pass.
	 */
	public static boolean hasAgendaModule() {
		return DatabaseHelper.countRows("launchers",
				"eventid == '" + CurrentEvent.getInstance().getEventId()
						+ "' AND moduletypeid", "95") > 0
				&& LoginChecker.getUser(TCApplication.getInstance().getApplicationContext()) != null
				&& LoginChecker.getUser(TCApplication.getInstance().getApplicationContext()).get("id") != null
				&& !AgendaSettings.forEvent(CurrentEvent.getInstance().getEventId())
				.isStoreLocally();
	}
	/**
	 * The mapping is inverted compared with the other flags: "1" gives false, "0" gives true, and
	 * anything else or a missing row gives false.
	 */
	public boolean isParallelSessionsBlocked(){
		boolean res = false;
		String v = null;
		if(settings != null){
			v = settings.get("notallowparallelsessions");
		}
		if(v != null){
			if(v.equalsIgnoreCase("1")){
				res = false;
			}else if(v.equalsIgnoreCase("0")){
				res = true;
			}
		}
		return res;
	}

    /**
     * True as soon as the cursor yields one row. The cursor is closed before returning.
     */
    public boolean hasSession(String date, String startTime, String endTime) {
        String query = AgendaRequestHandler.buildMyAgendaSessionsQuery() + " AND sessions.date==? AND sessions.starttime== ? AND sessions.endtime==?";
        Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query,
                new String[]{String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime)});
        boolean found = cursor != null && cursor.moveToNext();
        if (cursor != null) {
            cursor.close();
        }
        return found;
    }

	/**
	 * Collects every matching row into a new list, so no match gives an empty list rather than
	 * null. The cursor is closed after reading.
	 */
	public List<DataRow> findSessions(String date, String startTime, String endTime) {
		String query = AgendaRequestHandler.buildMyAgendaSessionsQuery() + " AND sessions.date==? AND sessions.starttime== ? AND sessions.endtime==?";
		Cursor cursor = DatabaseHelper.getDatabase().rawQuery(query,
				new String[]{String.valueOf(date), String.valueOf(startTime), String.valueOf(endTime)});
		ArrayList<DataRow> result = new ArrayList<>();
		if (cursor != null && cursor.moveToNext()) {
			do {
                DataRow row = new DataRow(cursor);
                result.add(row);
            } while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return result;
	}

}
