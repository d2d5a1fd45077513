// Stand-in for Realm Java 3.x io.realm.RealmResults: the objects a query found, re-emitted by
// asObservable() (RxJava 1) after every transaction on the same store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class RealmResults<E extends RealmModel> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    /**
     * Fixed when the query ran: unlike Realm's live results, this list does not follow later
     * transactions, and only asObservable hands out fresh results.
     */
    private final List<E> items;

    RealmResults(Realm realm, RealmQuery<E> query, List<E> items) {
        this.realm = realm;
        this.query = query;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean isLoaded() {
        return true;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public E first(E defaultValue) {
        return items.isEmpty() ? defaultValue : items.get(0);
    }

    public boolean deleteAllFromRealm() {
        realm.checkIfValid();
        if (items.isEmpty()) {
            return false;
        }
        for (E object : items) {
            realm.store.remove(object);
        }
        items.clear();
        return true;
    }

    public Observable<RealmResults<E>> asObservable() {
        return realm.store.changes
                .filter(new Func1<Void, Boolean>() {
                    @Override
                    public Boolean call(Void change) {
                        return !realm.isClosed();
                    }
                })
                .map(new Func1<Void, RealmResults<E>>() {
                    @Override
                    public RealmResults<E> call(Void change) {
                        return new RealmResults<>(realm, query, query.run());
                    }
                })
                .startWith(this);
    }
}
