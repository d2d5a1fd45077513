/*
 * Connects a remote attendee API with a local Realm database, covering contacts, contact requests,
 * interests, notes, badges and the user's discoverable setting. Most remote calls go through
 * withLoggedInUser, which builds a LoginInfo from stored login state or returns an error Single.
 * The methods ending in Rx then write the response into Realm on a computation thread. The observe
 * methods stream query results from the realm field, so openRealm must run before any member that
 * uses that field, and closeRealm ends its use. Visited user ids are kept in SharedPreferences
 * rather than Realm.
 */
package com.melvovio.app.modules.telratix.attendees

import android.content.Context
import com.telratix.loopdmodules.messages.ArticleRecord
import com.telratix.loopdmodules.messages.ContentRecord
import com.telratix.loopdmodules.messages.EnabledFlag
import com.telratix.loopdmodules.messages.LongKeyRecord
import com.telratix.loopdmodules.messages.MessageDetail
import com.telratix.loopdmodules.messages.MessageRecord
import com.telratix.loopdmodules.messages.MessageSummary
import com.telratix.loopdmodules.messages.TaggedId
import com.telratix.loopdmodules.realm.RealmManager
import com.melvovio.app.modules.telratix.api.UserApiService
import com.melvovio.app.modules.telratix.api.session.Response
import com.melvovio.app.modules.telratix.api.session.model.TagInfo
import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmResults
import rx.functions.Func1
import android.content.SharedPreferences
import com.telratix.loopdmodules.messages.ContactStatus
import com.telratix.loopdmodules.messages.ExpiringValue
import com.telratix.loopdmodules.messages.GeoPoint
import com.telratix.loopdmodules.util.AppUtils
import com.melvovio.app.modules.telratix.api.session.LoginInfo
import com.melvovio.app.modules.telratix.api.session.Placeholder
import com.melvovio.app.modules.telratix.api.session.SessionToken
import com.melvovio.app.modules.telratix.api.session.UserRecordList
import com.telratix.loopdmodules.messages.TaggedRecord
import com.melvovio.app.modules.telratix.api.session.model.Attendee
import com.melvovio.app.modules.telratix.api.session.model.NameRecord
import com.melvovio.app.modules.telratix.api.session.model.IdRecord
import com.melvovio.app.modules.telratix.api.session.model.CachedEvent
import com.melvovio.app.modules.telratix.api.session.model.Schedule
import com.melvovio.app.modules.telratix.api.session.model.UserRecord
import com.melvovio.app.utils.AppConfig
import com.melvovio.app.utils.CurrentEvent
import com.melvovio.app.utils.LoginChecker
import com.melvovio.app.utils.PrefsHelper
import rx.Observable
import rx.Single
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * tcDbService supplies attendees already stored on the device, which are looked up by external id
 * to fill in the server's contact and request lists.
 */
class ConnectionsRepository(
    private val context: Context,
    private val userApiService: UserApiService,
    private val realmHandler: RealmManager,
    private val tcDbService: AttendeeDataSource
) {

    companion object {
        /**
         * Rx filter predicate that lets a query result through only once Realm has finished
         * loading it.
         */
        object LoadedCheck : Func1<Any?, Boolean> {
            /**
             * The cast checks only the raw RealmResults type; the ArticleRecord element type is
             * erased, so any other object throws ClassCastException.
             */
            override fun call(o: Any?): Boolean = isLoaded((o as RealmResults<ArticleRecord>))

            fun isLoaded(results: RealmResults<ArticleRecord>) =
                results.isLoaded()
        }

        object ResponseBodyExtractor : Func1<Response<TagInfo>, TagInfo> {


            override fun call(
                response: Response< TagInfo >
            ) : TagInfo {
                // first() throws NoSuchElementException when the response has no items.
                return response.result.items.first()
            }
        }

        // Keeps the local records whose sender has no matching tag in the response.
        class UnsyncedItemsMapper(
            private val items: List< MessageRecord >
        ) : Func1<Response<TagInfo>, List<MessageSummary>> {
            override fun call(
                response: Response< TagInfo >
            ) : List< MessageSummary > {
                val localTags = response.result.items
                // Each tag name is parsed as a Long and compared with a record's timestamp, so a
                // non-numeric name throws NumberFormatException. Example: with tags named 5 and 7
                // and records stamped 5 and 9, only the record stamped 9 is kept and turned into a
                // summary.
                return this .items.filter { localTag ->
                    localTags.none { it.name.toLong() == localTag.timestamp }
                }.map { localTag ->
                    localTag.toSummary()
                }
            }
        }

        /**
         * Lets a result through only when it is loaded and still valid, so a closed Realm or a
         * deleted result is rejected, unlike the load-only checks.
         */
        object LoadedAndValidCheck : Func1<Any?, Boolean> {
            override fun call(o: Any?): Boolean = isLoadedAndValid((o as RealmResults<EnabledFlag>))

            fun isLoadedAndValid(results: RealmResults<EnabledFlag>): Boolean =
                results.isLoaded() && results.isValid()
        }

        /**
         * Upserts a single record, replacing any stored row that has the same primary key.
         */
        class SaveUserTransaction(
            private val localTag: LongKeyRecord?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // A null record passes this cast; a non-null one must be an RealmModel or it
                // throws.
                realm.copyToRealmOrUpdate((localTag as RealmModel?))
            }
        }

        // Replaces all stored tags with the given list.
        class ReplaceAllTransaction(
            private val localTags: List< TaggedId >
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // The delete and the copy run in one transaction, so tags missing from the new
                // list are removed and readers never see a half-replaced table.
                realm.delete(TaggedId ::class.java)
                realm.copyToRealmOrUpdate(this .localTags)
            }
        }

        /**
         * Upserts one note record in the same way as SaveUserTransaction.
         */
        class NestedSaveTransaction(
            private val contentRecord: ContentRecord?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.copyToRealmOrUpdate((contentRecord as RealmModel?))
            }
        }

        class SaveItemTransaction(
            private val enabledFlag: EnabledFlag?
        ) : Realm.Transaction {
            override fun execute(realm: Realm) {
                // Unlike the other save transactions, this one calls copyToRealm.
                realm.copyToRealm((enabledFlag as RealmModel?))
            }
        }

        /**
         * Copies a live result into a plain List and drops entries whose displayKey is null or
         * empty; the elements are still managed objects.
         */
        object NonBlankItemsFilter : Func1<RealmResults<TaggedId>, List<TaggedId>> {
            override fun call(
                localTags: RealmResults< TaggedId >
            ) : List< TaggedId > {
                return localTags.filter { localTag ->
                    !localTag.displayKey.isNullOrEmpty()
                }
            }
        }

        /**
         * Load-only check for requester query results.
         */
        object LoadedAnyCheck : Func1<Any?, Boolean> {
            override fun call(o: Any?): Boolean = isLoaded((o as RealmResults<MessageDetail>))

            fun isLoaded(results: RealmResults<MessageDetail>): Boolean =
                results.isLoaded()
        }

        /**
         * Applies the same filtering as NonBlankItemsFilter.
         */
        object NonBlankFilter : Func1<RealmResults<TaggedId>, List<TaggedId>> {
            override fun call(
                localTags: RealmResults< TaggedId >
            ) : List< TaggedId > {
                return localTags.filter { localTag ->
                    !localTag.displayKey.isNullOrEmpty()
                }
            }
        }
        // paging parameters sent with every list request
        private const val DEFAULT_OFFSET = 0
        /**
         * Because the offset stays at 0, each list call returns at most the first 1000 items.
         */
        private const val PAGE_LIMIT = 1000
    }

    /**
     * A Realm instance is confined to the thread that opened it, so every query and write that
     * uses this field must run on the thread that called openRealm.
     */
    private lateinit var realm: Realm

    /**
     * Must be called before any member that touches realm; realmHandler is initialised before the
     * user realm is taken from it.
     */
    fun openRealm() {
        realmHandler.init()
        realm = realmHandler.getUserRealm()
    }

    /**
     * Throws UninitializedPropertyAccessException if openRealm never ran; the isClosed check makes
     * a second close do nothing.
     */
    fun closeRealm() { if (!realm.isClosed) realm.close() }

    fun isLoggedIn(): Boolean = LoginChecker.isLoggedIn(context)

    fun getExternalUserId(): Long? = LoginChecker.getExternalUserId(context)

    /**
     * Reads all login state and generates the token once, when this method is called rather than
     * on subscribe, then passes a LoginInfo to block. Failures come back as an error Single
     * instead of a thrown exception.
     */
    private fun <T> withLoggedInUser(block: (LoginInfo) -> Single<T>): Single<T> {
        val externalUserId = LoginChecker.getExternalUserId(context)
        // Unix seconds, for example 12,345,678 ms becomes 12,345. The same value is used for both
        // the token and LoginInfo, so the two always match.
        val timeStamp = System.currentTimeMillis() / 1000
        val tokenSessionId = LoginChecker.getSessionId(context)
        val eventId = CurrentEvent.getInstance().getEventId()
        val deviceId = LoginChecker.getLogin(context)
        val tokenString = LoginChecker.generateToken(context, timeStamp)

        return when {
            // This check comes first, so a missing external user id reports "empty externalUserId"
            // even when the user is also logged out. Any other missing piece reports "need login".
            externalUserId == null -> Single.error(Exception("empty externalUserId"))
            !LoginChecker.isLoggedIn(context) || tokenSessionId == null || eventId == null || deviceId == null || tokenString == null ->
                Single.error(Exception("need login"))
            else -> block(LoginInfo(
                timeStamp,
                externalUserId,
                tokenSessionId.toLong(),
                deviceId,
                tokenString,
                eventId.toLong()
            ))

        }
    }

    /**
     * Clears user data
     */
    fun clearUserData(context: Context) {
        // Removes both the Realm user database and the stored set of visited users.
        realmHandler.deleteUserDb()
        clearVisitedUsers(context)
    }

    /**
     * Always returns a stored EnabledFlag. When none exists, a default one is inserted in its own
     * transaction and read back, so the caller gets the managed row rather than the new object.
     * This must run on the realm field's thread.
     */
    fun getUserLocalSet(): EnabledFlag =
        if (realm.where(EnabledFlag::class.java).count() > 0) {
            realm.where(EnabledFlag::class.java).findFirst() as EnabledFlag
        }else {
            EnabledFlag().let { user-> realm.executeTransaction { it.copyToRealm(user) }; realm.where(EnabledFlag::class.java).findFirst() as EnabledFlag }
        }

    /**
     * Async query. When the table is empty, the map step calls getUserLocalSet, which inserts a
     * default row and returns it.
     */
    fun getUserLocalSetRx(): Observable<EnabledFlag> =
        realm.where(EnabledFlag::class.java).findAllAsync().asObservable()
            .filter { it.isLoaded }
            .map { if (it.isEmpty()) getUserLocalSet() else it[0] }


    /**
     * Returns null when no location is stored; otherwise returns the first row the query gives.
     */
    fun getLastLocation(): GeoPoint? =
        if (realm.where(GeoPoint::class.java).count() > 0)
            realm.where(GeoPoint::class.java).findFirst() as GeoPoint
        else null

    fun saveLocation(location: GeoPoint) {
        // Writes through a handle from realmHandler instead of the realm field.
        realmHandler.getUserRealm().executeTransaction { it.copyToRealm(location) }
    }

    fun getContactsCount(): Long? = (realm.where(ArticleRecord::class.java).count())

    /**
     * Fetches contacts, then on a computation thread matches each server entry with the locally
     * stored attendee that has the same id, copies the connection date, status and source onto it,
     * and upserts the result. Server entries with no local attendee are left out.
     */
    fun getContactsRx(): Single<Response<Schedule>> =
        fetchContacts()
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .doOnSuccess { response ->
                val contactIds = response.result.items.map { it.id.toLong() }
                val contacts = tcDbService.getAttendeesByExternalIds(contactIds).map { attendee ->
                    val contact = attendee.toData()
                    // If a converted attendee's externalId matches no server entry, first throws.
                    // An exception thrown in doOnSuccess reaches the subscriber as an error, so
                    // the Single fails.
                    val schedule = response.result.items.first { it.id.toLong() == contact.externalId }
                    contact.publishedDate = schedule.connectionDate
                    contact.connectionStatus = schedule.connectionStatus
                    contact.source = schedule.connectionSource
                    contact
                }
                // This is an upsert only, so contacts missing from this response stay in Realm. It
                // runs on a computation thread, so it uses a handle from realmHandler rather than
                // the realm field.
                realmHandler.getUserRealm().executeTransaction { it.copyToRealmOrUpdate(contacts) }
            }

    /**
     * Requests the first page of contacts and writes nothing locally.
     */
    fun fetchContacts(): Single<Response<Schedule>> =
        withLoggedInUser { loginInfo ->
            userApiService.getContacts(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            )
        }

    /**
     * Each returned id becomes a LongKeyRecord keyed by that id. Because this is an upsert,
     * repeated ids collapse into one row, and ids the server no longer returns are kept.
     */
    fun getSentRequestsRx(): Single<Response<IdRecord>> =
        fetchSentRequests().subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .doOnSuccess { data ->
                data.result.items.map { it.id }.map { LongKeyRecord(it) }
                    .also { sentRequests ->
                            realmHandler.getUserRealm()
                                .executeTransaction { it.copyToRealmOrUpdate(sentRequests) }
                        }
            }

    fun fetchSentRequests(): Single<Response<IdRecord>> =
        withLoggedInUser { loginInfo ->
            userApiService.getSentRequests(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                loginInfo.attendeeId,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            )
        }

    /**
     * Emits the whole sent-request table each time it changes, once it has loaded.
     */
    fun observeSentRequests(): Observable<RealmResults<LongKeyRecord>> =
        realm.where(LongKeyRecord::class.java)
            .findAllAsync().asObservable()
            .filter { it.isLoaded }

    /**
     * Keeps only unanswered requests. Each matching local attendee becomes a MessageDetail that
     * carries the requestId of its request, and the list is written through
     * MessageDetailListWriter on a computation thread.
     */
    fun getRelationshipRequestsRx(): Single<Response<Attendee>> =
        fetchRelationshipRequests().subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .doOnSuccess { data: Response<Attendee> ->
                // only requests that have not been answered yet
                val requesters = data.result.items.filter { it.respondedAt == null }
                val attendees = tcDbService.getAttendeesByExternalIds(requesters.map { it.externalUserId.toLong() })
                val list = attendees.map { attendee ->
                    val requester = attendee.toDetail()
                    // Throws if an attendee matches no unanswered requester, which fails the
                    // Single.
                    val item = requesters.first { it.externalUserId.toLong() == requester.externalId }
                    requester.requestId = item.requestId
                    requester
                }
                realmHandler.getUserRealm()
                    .executeTransaction(MessageDetailListWriter(list))
            }

    fun fetchRelationshipRequests(): Single<Response<Attendee>> =
        withLoggedInUser { loginInfo ->
            userApiService.getRequesters(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                loginInfo.attendeeId,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            )
        }

    /**
     * Removes the relationship on the server only; deleteLocalRelationship removes the local row.
     */
    fun deleteRelationship(contactId: Long): Single<Placeholder> =
        withLoggedInUser { loginInfo ->
            userApiService.deleteUserRelationship(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                contactId
            )
        }

    /**
     * Deletes every contact row with this externalId, then returns the same id so it can be passed
     * along a chain.
     */
    fun deleteLocalRelationship(contactId: Long): Long {
        realm.executeTransaction {
            it.where(ArticleRecord::class.java).equalTo("externalId", contactId).findAll().deleteAllFromRealm()
        }
        return contactId
    }

    fun observeContacts(): Observable<RealmResults<ArticleRecord>> =
        realm.where(ArticleRecord::class.java)
            .findAllAsync().asObservable()
            .filter { it.isLoaded }

    /**
     * Synchronous, live result that is tied to the realm field's thread.
     */
    fun getContacts(): RealmResults<ArticleRecord> =
        realm.where(ArticleRecord::class.java).findAll()

    /**
     * Emits nothing until a contact with this externalId exists. When several rows match, only the
     * first is emitted on each change.
     */
    fun observeContactByExternalId(externalId: Long): Observable<ArticleRecord> =
        realm.where(ArticleRecord::class.java).equalTo("externalId", externalId)
            .findAllAsync().asObservable()
            .filter { it.isLoaded && it.isNotEmpty() }
            .map { it.first() }

    /**
     * Throws when no contact has this externalId, because the null from findFirst fails the
     * non-null cast. addNoteSaveRx and the note queries inherit this behaviour.
     */
    fun getContactByExternalId(contactId: Long): ArticleRecord =
        realm.where(ArticleRecord::class.java).equalTo("externalId", contactId)
            .findFirst() as ArticleRecord

    fun observeRequesters(): Observable<RealmResults<MessageDetail>> =
        realm.where(MessageDetail::class.java)
            .findAllAsync().asObservable()
            .filter { it.isLoaded }

    /**
     * contactId goes in the first parameter, where most other calls send the user's attendee id.
     */
    fun acceptContactRequest(contactId: Long): Single<Placeholder> =
        withLoggedInUser { loginInfo ->
            userApiService.acceptContactRequest(
                contactId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp
            )
        }

    fun rejectContactRequest(contactId: Long): Single<Placeholder> =
        withLoggedInUser { loginInfo ->
            userApiService.rejectContactRequest(
                contactId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp
            )
        }

    /**
     * Matches on requestId, not on the requester's external id, and returns the id it was given.
     */
    fun deleteLocalRequest(requesterId: Long): Long {
        realm.executeTransaction {
            it.where(MessageDetail::class.java).equalTo("requestId", requesterId).findAll().deleteAllFromRealm()
        }
        return requesterId
    }

    /**
     * The cached attendees are read when this method is called, not on subscribe. The fetch result
     * is discarded: a successful response emits the cached list as summaries, and a failed one
     * emits the error.
     */
    fun getAttendeeConfigsRx(): Single<List<MessageSummary>> =
        getCachedAttendeeConfigs().let { cachedAttendees ->
            fetchAttendeeConfigs(false).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map { cachedAttendees.map { attendee -> attendee.toSummary() } }
        }

    /**
     * Reads the local attendee source directly, with no network call.
     */
    fun getCachedAttendeeConfigs(): List<MessageRecord> = tcDbService.getAttendees()

    // Other attendees of the event that are not listed as non-discoverable.
    fun getAttendeesExcludeCurrent(): Single<List<MessageSummary>> =
        fetchAttendeeConfigs(false).map(UnsyncedItemsMapper(tcDbService.getOtherAttendees()))

    /**
     * externalAttendee is passed straight to the API; both callers in this class pass false.
     */
    fun fetchAttendeeConfigs(externalAttendee: Boolean): Single<Response<TagInfo>> =
        withLoggedInUser { loginInfo ->
            userApiService.getAttendeeConfigs(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                externalAttendee,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            )
        }

    /**
     * Upserts the summaries on the realm field's thread and returns the same list so it can be
     * chained.
     */
    fun saveAttendeeConfigs(discoveredAttendees: List<MessageSummary>): List<MessageSummary> {
        realm.executeTransaction { it.copyToRealmOrUpdate(discoveredAttendees) }
        return discoveredAttendees
    }

    fun getAttendeesByBadges(badgeIds: List<String>): Single<Response<NameRecord>> =
        withLoggedInUser { loginInfo ->
            userApiService.getAttendeesByBadges(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                badgeIds,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            )
        }

    /**
     * Fetches one contact's status and, on success, stores it and rewrites that contact's
     * ContactStatus entry in the same transaction.
     */
    fun getStatus(contactId: Long): Single<CachedEvent> =
        withLoggedInUser { loginInfo ->
            userApiService.getStatus(
                contactId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp
            ).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess { status ->
                    realmHandler.getUserRealm()
                        .executeTransaction {
                            // The status is upserted first. The delete-then-insert that follows
                            // leaves exactly one ContactStatus per key. The key is a fixed prefix
                            // plus contactId, so 42 gives the prefix followed by 42, and
                            // getContactStatuses reads it back with the same string.
                            it.copyToRealmOrUpdate(status)
                            // Kept under the contact as well, where the contacts export reads it.
                            it.where(ContactStatus::class.java).equalTo("registrantExternalId", "etouches_$contactId").findAll().deleteAllFromRealm()
                            it.copyToRealm(ContactStatus("etouches_$contactId", status.title))
                        }
                }
        }

    /**
     * Upserts the fetched interests without removing the stored ones; ReplaceAllTransaction is the
     * variant that clears the table first.
     */
    fun getInterestsRx(): Single<List<TaggedId>> =
        fetchInterests()
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .doOnSuccess { interestList ->
                realmHandler.getUserRealm()
                    .executeTransaction { it.copyToRealmOrUpdate(interestList) }
            }

    fun fetchInterests(): Single<List<TaggedId>> =
        withLoggedInUser { loginInfo ->
            userApiService.getInterests(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp
            )
        }

    /**
     * isdeleted is compared as the string 0, and rows with a null or empty name are dropped after
     * loading.
     */
    fun observeInterests(): Observable<List<TaggedId>> =
        realm.where(TaggedId::class.java).equalTo("isdeleted", "0")
            .findAllAsync().asObservable()
            .filter { it.isLoaded }
            .map { interests -> interests.filter { !it.name.isNullOrEmpty() } }

    /**
     * Same as observeInterests, but limited to the registrant key built the same way as in
     * getStatus.
     */
    fun observeEtouchesInterests(externalId: Long): Observable<List<TaggedId>> =
        realm.where(TaggedId::class.java).equalTo("registrantExternalId", "etouches_$externalId")
            .equalTo("isdeleted", "0")
            .findAllAsync().asObservable()
            .filter { it.isLoaded }
            .map { interests -> interests.filter { !it.name.isNullOrEmpty() } }

    /**
     * The event id is read once, when the query is built, so a later change of event does not
     * change this stream.
     */
    fun observeDiscoveredAttendees(): Observable<List<MessageSummary>> =
        realm.where(MessageSummary::class.java).equalTo("eventId", CurrentEvent.getInstance().getEventId())
            .findAllAsync().asObservable()
            .filter { it.isLoaded }
            .map { attendees -> attendees.filter { it.externalId != null } }

    /**
     * getUserLocalSet may run its own insert transaction first. The flag is then changed on the
     * managed row inside a second transaction, because Realm requires a write transaction for any
     * change to a managed object.
     */
    fun updateEnabled(value: Boolean) {
        val userConfig = getUserLocalSet()
        realm.executeTransaction { userConfig.updateEnabled(value) }
    }

    /**
     * requestTime is taken when this method is called, because withLoggedInUser runs the block at
     * once. doOnSuccess runs on the main thread, where saveSentRequest writes through the realm
     * field, so this only works if openRealm was called on the main thread.
     */
    fun sendRelationshipRequest(contactId: Long, latitude: Double, longitude: Double): Single<Response<IdRecord>> =
        withLoggedInUser { loginInfo ->
            val requestTime = AppUtils.getLocalTime()
            userApiService.sendRelationshipRequest(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                contactId,
                latitude,
                longitude,
                requestTime
            ).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { saveSentRequest(contactId) }
        }

    /**
     * Uses the same upsert as getSentRequestsRx, so observeSentRequests picks up the new id.
     */
    fun saveSentRequest(contactId: Long) {
        val sentRequest = LongKeyRecord(contactId)
        realm.executeTransaction { it.copyToRealmOrUpdate(sentRequest) }
    }

    /**
     * Each user record becomes a profile and is upserted; inside apply, this is the mapped list,
     * which is what gets written.
     */
    fun getNotesRx(): Single<UserRecordList> =
        fetchNotes().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).doOnSuccess { noteList ->
            noteList.users.map { it.toProfile() }.apply { realmHandler.getUserRealm().executeTransaction { it.copyToRealmOrUpdate(this) } }
        }

    /**
     * Sends the app id and the login user id along with the usual login fields.
     */
    fun fetchNotes(): Single<UserRecordList> =
        withLoggedInUser { loginInfo ->
            userApiService.getNotes(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                AppConfig.appId.toLong(),
                loginInfo.userId
            ).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation())
        }

    /**
     * The contact lookup runs inside the block, which withLoggedInUser calls at once, so a missing
     * contact throws from this method instead of failing the Single. externalSource is the label
     * of the contact's first stored note, or null when it has none. The local id is copied to a
     * plain value beforehand, because the managed contact belongs to the calling thread and the
     * success handler runs on a computation thread.
     */
    fun addNoteSaveRx(contactId: Long, message: String, title: String = ""): Single<SessionToken> =
        withLoggedInUser { loginInfo ->
            val contact = getContactByExternalId(contactId)
            val contactLocalId = contact.getId()
            val externalSource = getNotesForContact(contactId).let { it.first(null)?.getLabel() }
            userApiService.addNote(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                AppConfig.appId.toLong(),
                loginInfo.userId,
                "attendees",
                contact.getId(),
                loginInfo.timestamp.toString(),
                title,
                message,
                externalSource
            ).subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .doOnSuccess { sessionToken ->
                    // Once the note is successfully sent, write the note to the local db
                    val note = ContentRecord(sessionToken.id, summary = message).apply { attendeeId = contactLocalId }
                    realmHandler.getUserRealm()
                        .executeTransaction { it.copyToRealmOrUpdate(note) }
                }
        }

    /**
     * Keyed by the contact's local id, not its external id. The query is synchronous, so the
     * result is already loaded, and it throws like getContactByExternalId when the contact is
     * absent.
     */
    fun observeNotesForContact(contactId: Long): Observable<RealmResults<ContentRecord>> =
        getContactByExternalId(contactId).let { contact ->
            realm.where(ContentRecord::class.java).equalTo("attendeeId", contact.getId())
                .findAll().asObservable().filter { it.isLoaded }
        }

    /**
     * externalId here is the full prefixed key, as written by getStatus.
     */
    fun getContactStatuses(externalId: String): RealmResults<ContactStatus> =
        realm.where(ContactStatus::class.java).equalTo("registrantExternalId", externalId).findAll()

    /**
     * Takes a local attendee id directly, unlike getNotesForContact, which first converts an
     * external id.
     */
    fun getNotesForAttendee(contactId: Long): RealmResults<ContentRecord> {
        return realm.where(ContentRecord::class.java).equalTo("attendeeId", contactId).findAll()
    }

    fun getNotesForContact(contactId: Long): RealmResults<ContentRecord> =
        getContactByExternalId(contactId).let { contact ->
            realm.where(ContentRecord::class.java).equalTo("attendeeId", contact.getId()).findAll()
        }

    /**
     * Sends the login fields plus the badge id and stores nothing locally.
     */
    fun syncBadge(badgeId: String): Single<Response<ExpiringValue>> =
        withLoggedInUser { loginInfo ->
            userApiService.syncBadge(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                badgeId
            )
        }

    fun getLinkedBadges(): Single<Response<ExpiringValue>> =
        withLoggedInUser { loginInfo ->
            userApiService.getLinkedBadges(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp
            )
        }

    /**
     * Sends the target badge and the list of badges in one request; nothing is stored.
     */
    fun uploadContactExchange(targetBadge: String, badges: List<String>): Single<Response<String>> =
        withLoggedInUser { loginInfo ->
            userApiService.uploadContactExchange(
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                targetBadge,
                badges
            )
        }

    /**
     * Returns the first config item. An empty item list makes first throw, and the Single fails.
     */
    fun getCurrentAttendeeConfig(): Single<TagInfo> =
        withLoggedInUser { loginInfo ->
            userApiService.getCurrentAttendeeConfig(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                PAGE_LIMIT,
                DEFAULT_OFFSET
            ).observeOn(Schedulers.computation())
                .map { it.result.items.first() }
        }

    fun updateDiscoverable(discoverable: Boolean): Single<Response<Any>> =
        withLoggedInUser { loginInfo ->
            userApiService.updateDiscoverable(
                loginInfo.attendeeId,
                loginInfo.login,
                loginInfo.hash,
                loginInfo.eventId,
                loginInfo.timestamp,
                discoverable
            )
        }

    /**
     * Ids are stored as decimal strings under the key users in the VisitedUsers preferences. An id
     * that is already present skips the write: with a stored set of {3}, adding 3 changes nothing
     * and adding 5 gives {3, 5}. Nothing happens when PrefsHelper returns null.
     */
    fun addVisitedUser(context: Context, userId: Long) {
        val preferences: SharedPreferences? = PrefsHelper.getPreferences(context, "VisitedUsers")
        if (preferences != null) {
            val visitedUsers = preferences.getStringSet("users", hashSetOf<String>()) as HashSet<String>
            if (!visitedUsers.contains(userId.toString())) {
                visitedUsers.add(userId.toString())
                // the stored set is replaced instead of modified in place
                preferences.edit().remove("users").commit()
                // commit writes synchronously before returning.
                preferences.edit().putStringSet("users", visitedUsers).commit()
            }
        }
    }

    /**
     * Returns an empty set for a null context or null preferences; otherwise returns the stored
     * set.
     */
    fun getVisitedUsers(context: Context?): HashSet<String> {
        if (context == null) {
            return hashSetOf()
        }
        val preferences: SharedPreferences? = PrefsHelper.getPreferences(context, "VisitedUsers")
        return if (preferences != null) {
            preferences.getStringSet("users", hashSetOf<String>()) as HashSet<String>
        } else {
            hashSetOf()
        }
    }

    /**
     * Does nothing when the preferences are null.
     */
    private fun clearVisitedUsers(context: Context) {
        val preferences: SharedPreferences? = PrefsHelper.getPreferences(context, "VisitedUsers")
        preferences?.edit()?.remove("users")?.commit()
    }
}
