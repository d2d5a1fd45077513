// Stand-in for Realm Java 3.x io.realm.Realm (native librealm-jni cannot load on a JVM):
// an in-memory object store per configuration name, with transactions and change notification.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class Realm {

    public static final String DEFAULT_REALM_NAME = "default.realm";

    private static final Map<String, Store> STORES = new HashMap<>();
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        synchronized (STORES) {
            Store s = STORES.get(configuration.getRealmFileName());
            if (s == null) {
                s = new Store();
                STORES.put(configuration.getRealmFileName(), s);
            }
            store = s;
        }
    }

    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            applicationContext = context.getApplicationContext();
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Gives a new instance on every call, whereas Realm hands back one cached,
        // reference-counted instance per thread and configuration.
        return new Realm(configuration);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkIfValid();
        // No write transaction is begun here, so if execute throws, its changes stay in the store
        // and no change is sent, whereas Realm cancels the transaction and rolls them back.
        synchronized (store) {
            transaction.execute(this);
        }
        store.changes.onNext(null);
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        checkNotNullObject(object);
        // Stores and returns the very object passed in, with no write-transaction check, whereas
        // Realm returns a new managed copy and throws when called outside a transaction.
        store.add(object);
        return object;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> added = new ArrayList<>();
        for (E object : objects) {
            added.add(copyToRealm(object));
        }
        return added;
    }

    // The models' @PrimaryKey annotations are not in the source (see Store.find): a stored object
    // with the same key takes the new values; any other object is added.
    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        checkNotNullObject(object);
        // Realm throws IllegalArgumentException here for a class without a primary key; this stub
        // accepts such classes.
        E stored = store.find(object);
        if (stored == null) {
            store.add(object);
            return object;
        }
        store.copyFields(object, stored);
        return stored;
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> updated = new ArrayList<>();
        for (E object : objects) {
            updated.add(copyToRealmOrUpdate(object));
        }
        return updated;
    }

    public void delete(Class<? extends RealmModel> clazz) {
        checkIfValid();
        store.removeAll(clazz);
    }

    public void deleteAll() {
        checkIfValid();
        store.clear();
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    private void checkNotNullObject(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkIfValid();
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** The objects of one configuration name, shared by every Realm instance opened on it. */
    static final class Store {
        private final Map<Class<?>, List<RealmModel>> objects = new HashMap<>();
        final Subject<Void, Void> changes = PublishSubject.<Void>create().toSerialized();

        synchronized void add(RealmModel object) {
            List<RealmModel> list = objects.get(object.getClass());
            if (list == null) {
                list = new ArrayList<>();
                objects.put(object.getClass(), list);
            }
            list.add(object);
            if (object instanceof RealmObject) {
                ((RealmObject) object).realmStore = this;
            }
        }

        // The key is the model's "key", "id" or "recordId" field; without one, an object equal
        // in every field is the same object.
        @SuppressWarnings("unchecked")
        synchronized <E extends RealmModel> E find(E object) {
            List<RealmModel> list = objects.get(object.getClass());
            if (list == null) {
                return null;
            }
            List<Field> key = new ArrayList<>();
            for (Field f : object.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && Arrays.asList("key", "id", "recordId").contains(f.getName())) {
                    key.add(f);
                }
            }
            if (key.isEmpty()) {
                key = fields(object.getClass());
            }
            try {
                for (RealmModel stored : list) {
                    boolean same = true;
                    for (Field f : key) {
                        f.setAccessible(true);
                        same &= Objects.equals(f.get(stored), f.get(object));
                    }
                    if (stored == object || same) {
                        return (E) stored;
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return null;
        }

        static List<Field> fields(Class<?> clazz) {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = clazz; c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            return fields;
        }

        void copyFields(RealmModel from, RealmModel to) {
            try {
                for (Field f : fields(from.getClass())) {
                    f.set(to, f.get(from));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void remove(RealmModel object) {
            List<RealmModel> list = objects.get(object.getClass());
            if (list != null) {
                for (Iterator<RealmModel> it = list.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                    }
                }
            }
            if (object instanceof RealmObject) {
                ((RealmObject) object).realmStore = null;
            }
        }

        synchronized void removeAll(Class<?> clazz) {
            List<RealmModel> list = objects.remove(clazz);
            if (list != null) {
                for (RealmModel object : list) {
                    if (object instanceof RealmObject) {
                        ((RealmObject) object).realmStore = null;
                    }
                }
            }
        }

        synchronized void clear() {
            for (Class<?> clazz : new ArrayList<>(objects.keySet())) {
                removeAll(clazz);
            }
        }

        @SuppressWarnings("unchecked")
        synchronized <E> List<E> snapshot(Class<E> clazz) {
            List<RealmModel> list = objects.get(clazz);
            return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
        }
    }
}
