// Stand-in for Realm Java 3.x io.realm.RealmModel (Realm's native library cannot load on a JVM).
package io.realm;

public interface RealmModel {
}
