// Stand-in for Realm Java 3.x io.realm.RealmObject: remembers the in-memory Realm store holding it.
package io.realm;

public abstract class RealmObject implements RealmModel {

    transient Realm.Store realmStore;

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realmStore.remove(this);
    }
}
