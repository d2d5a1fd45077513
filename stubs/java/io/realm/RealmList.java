// Stand-in for Realm Java 3.x io.realm.RealmList: a plain list (unmanaged RealmList).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
