// Stand-in for the maker's beacon SDK (com.telratix.sdk.beacon, not published): a detected badge
// beacon; beacons are equal when their ids are.
package com.telratix.sdk.beacon.model;

public class Beacon {

    private final String id;
    private final String name;
    private final String badgeId;
    private final boolean contactData;

    public Beacon(String id, String name, String badgeId, boolean contactData) {
        this.id = id;
        this.name = name;
        this.badgeId = badgeId;
        this.contactData = contactData;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBadgeId() {
        return badgeId;
    }

    public boolean hasContactData() {
        return contactData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && (id == null ? ((Beacon) o).id == null : id.equals(((Beacon) o).id));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
