/*
 * Declares the client side of a remote API as a Retrofit interface. Each method sends one
 * form-encoded POST and returns an RxJava 1 Single of the decoded reply. Nearly every call carries
 * the same credential and context fields (login, hash, eventid, currenttimestamp), so callers must
 * gather these before any request. Attendee or request ids usually travel in the URL path. The
 * login field is marked encoded, so Retrofit writes it into the body without percent-encoding it,
 * and the caller must pass it already encoded. The Retrofit instance's converter decodes reply
 * bodies into the listed types.
 */
package com.melvovio.app.modules.telratix.api

import com.telratix.loopdmodules.messages.ExpiringValue
import com.telratix.loopdmodules.messages.TaggedId
import com.melvovio.app.modules.telratix.api.session.Placeholder
import com.melvovio.app.modules.telratix.api.session.SessionToken
import com.melvovio.app.modules.telratix.api.session.UserRecordList
import com.melvovio.app.modules.telratix.api.session.model.Attendee
import com.melvovio.app.modules.telratix.api.session.model.CachedEvent
import com.melvovio.app.modules.telratix.api.session.model.IdRecord
import com.melvovio.app.modules.telratix.api.session.model.NameRecord
import com.melvovio.app.modules.telratix.api.session.model.Schedule
import com.melvovio.app.modules.telratix.api.session.model.TagInfo
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Path
import rx.Single

/**
 * Retrofit.create supplies the implementation, and the rx.Single return type needs the RxJava 1
 * call adapter registered on that Retrofit instance. With that adapter, no request goes out until
 * the Single is subscribed, and each new subscription sends the request again.
 */
interface UserApiService {
    /**
     * Sends userid and appid besides the common fields. The path is relative, so it is resolved
     * against the base URL set on the Retrofit builder, as with every method here.
     */
    @FormUrlEncoded
    @POST("gateway/call/1.5/getNotes")
    fun getNotes(@Field(value = "login", encoded = true) login: String,
                 @Field("hash") hash: String,
                 @Field("eventid") eventId: Long,
                 @Field("currenttimestamp") currentTimeStamp: Long,
                 @Field("appid") appId: Long,
                 @Field("userid") userId: Long): Single<UserRecordList>

    @FormUrlEncoded
    @POST("gateway/call/1.5/addNote")
    fun addNote(@Field(value = "login", encoded = true) login: String,
                @Field("hash") hash: String,
                @Field("eventid") eventId: Long,
                @Field("currenttimestamp") currentTimeStamp: Long,
                @Field("appid") appId: Long,
                @Field("userid") userId: Long,
                @Field("object") objectType: String,
                @Field("objectid") objectId: Long,
                @Field("email") email: String,
                @Field("title") title: String,
                @Field("message") message: String,
                @Field("guid") guid: String?): Single<SessionToken>

    /**
     * The {currentEtouchesAttendeeId} value is converted with toString into the path, so 1234
     * yields telratix/relationships/delete/1234. The other attendee id travels in the form body as
     * etouchesAttendeeToId.
     */
    @FormUrlEncoded
    @POST("telratix/relationships/delete/{currentEtouchesAttendeeId}")
    fun deleteUserRelationship(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                               @Field(value = "login", encoded = true) login: String,
                               @Field("hash") hash: String,
                               @Field("eventid") eventId: Long,
                               @Field("currenttimestamp") currentTimeStamp: Long,
                               @Field("etouchesAttendeeToId") etouchesAttendeeToId: Long): Single<Placeholder>

    @FormUrlEncoded
    @POST("telratix/relationships/upload")
    fun uploadContactExchange(@Field(value = "login", encoded = true) login: String,
                              @Field("hash") hash: String,
                              @Field("eventid") eventId: Long,
                              @Field("currenttimestamp") currentTimeStamp: Long,
                              @Field("badgeId") badgeId: String,
                              @Field("badgeIds[]") badgeIds: List<String>): Single<com.melvovio.app.modules.telratix.api.session.Response<String>>

    /**
     * Sends only the four common fields and no attendee id, and the reply is a bare list rather
     * than a Response wrapper.
     */
    @FormUrlEncoded
    @POST("telratix/registrants/interests")
    fun getInterests(@Field(value = "login", encoded = true) login: String,
                     @Field("hash") hash: String,
                     @Field("eventid") eventId: Long,
                     @Field("currenttimestamp") currentTimeStamp: Long): Single<List<TaggedId>>

    /**
     * Doubles go out through toString, so a latitude of 48.85 is sent as "48.85". timeZone is sent
     * as given, and Retrofit does not check its format.
     */
    @FormUrlEncoded
    @POST("telratix/relationshiprequests/send/{currentEtouchesAttendeeId}")
    fun sendRelationshipRequest(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                                @Field(value = "login", encoded = true) login: String,
                                @Field("hash") hash: String,
                                @Field("eventid") eventId: Long,
                                @Field("currenttimestamp") currentTimeStamp: Long,
                                @Field("etouchesAttendeeToId") etouchesAttendeeToId: Long,
                                @Field("lat") latitude: Double,
                                @Field("lng") longitude: Double,
                                @Field("timeZone") timeZone: String): Single<com.melvovio.app.modules.telratix.api.session.Response<IdRecord>>

    /**
     * getRequesters and getSentRequests send identical fields, limit and offset included. They
     * differ only in the searchTo or searchFrom path segment and in the type the reply is decoded
     * into.
     */
    @FormUrlEncoded
    @POST("telratix/relationshiprequests/searchTo/{currentEtouchesAttendeeId}")
    fun getRequesters(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                      @Field(value = "login", encoded = true) login: String,
                      @Field("hash") hash: String,
                      @Field("eventid") eventId: Long,
                      @Field("currenttimestamp") currentTimeStamp: Long,
                      @Field("attendeeIdFrom") attendeeIdFrom: Long,
                      @Field("limit") limit: Int,
                      @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<Attendee>>

    @FormUrlEncoded
    @POST("telratix/relationshiprequests/searchFrom/{currentEtouchesAttendeeId}")
    fun getSentRequests(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                        @Field(value = "login", encoded = true) login: String,
                        @Field("hash") hash: String,
                        @Field("eventid") eventId: Long,
                        @Field("currenttimestamp") currentTimeStamp: Long,
                        @Field("attendeeIdFrom") attendeeIdFrom: Long,
                        @Field("limit") limit: Int,
                        @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<IdRecord>>

    /**
     * rejectContactRequest and acceptContactRequest take the request id in the path, not an
     * attendee id, and send only the common fields. They differ only in the reject or accept
     * segment.
     */
    @FormUrlEncoded
    @POST("telratix/relationshiprequests/reject/{requestId}")
    fun rejectContactRequest(@Path("requestId") requestId: Long,
                             @Field(value = "login", encoded = true) login: String,
                             @Field("hash") hash: String,
                             @Field("eventid") eventId: Long,
                             @Field("currenttimestamp") currentTimeStamp: Long): Single<Placeholder>

    @FormUrlEncoded
    @POST("telratix/relationshiprequests/accept/{requestId}")
    fun acceptContactRequest(@Path("requestId") requestId: Long,
                             @Field(value = "login", encoded = true) login: String,
                             @Field("hash") hash: String,
                             @Field("eventid") eventId: Long,
                             @Field("currenttimestamp") currentTimeStamp: Long): Single<Placeholder>

    /**
     * limit and offset are plain Int fields sent as decimal text. Nothing here bounds them, so
     * zero or negative values reach the server unchanged.
     */
    @FormUrlEncoded
    @POST("telratix/relationships/search/{currentEtouchesAttendeeId}")
    fun getContacts(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                    @Field(value = "login", encoded = true) login: String,
                    @Field("hash") hash: String,
                    @Field("eventid") eventId: Long,
                    @Field("currenttimestamp") currentTimeStamp: Long,
                    @Field("limit") limit: Int,
                    @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<Schedule>>

    /**
     * The Boolean isDiscoverable is sent as the text true or false. Unlike
     * getCurrentAttendeeConfig below, this call has no path id, though both decode into the same
     * TagInfo response type.
     */
    @FormUrlEncoded
    @POST("telratix/attendees/searchbyevent")
    fun getAttendeeConfigs(@Field(value = "login", encoded = true) login: String,
                           @Field("hash") hash: String,
                           @Field("eventid") eventId: Long,
                           @Field("currenttimestamp") currentTimeStamp: Long,
                           @Field("isDiscoverable") isDiscoverable: Boolean,
                           @Field("limit") limit: Int,
                           @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<TagInfo>>

    @FormUrlEncoded
    @POST("telratix/attendees/search/{currentEtouchesAttendeeId}")
    fun getCurrentAttendeeConfig(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                                 @Field(value = "login", encoded = true) login: String,
                                 @Field("hash") hash: String,
                                 @Field("eventid") eventId: Long,
                                 @Field("currenttimestamp") currentTimeStamp: Long,
                                 @Field("limit") limit: Int,
                                 @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<TagInfo>>

    /**
     * Uses the same repeated badgeIds[] list encoding as uploadContactExchange, here paired with
     * limit and offset fields.
     */
    @FormUrlEncoded
    @POST("telratix/attendees/discover")
    fun getAttendeesByBadges(@Field(value = "login", encoded = true) login: String,
                             @Field("hash") hash: String,
                             @Field("eventid") eventId: Long,
                             @Field("currenttimestamp") currentTimeStamp: Long,
                             @Field("badgeIds[]") badges: List<String>,
                             @Field("limit") limit: Int,
                             @Field("offset") offset: Int): Single<com.melvovio.app.modules.telratix.api.session.Response<NameRecord>>

    /**
     * Sends the same isDiscoverable flag that getAttendeeConfigs uses as a filter, keyed by the
     * attendee id in the path. The reply content type is left as Any.
     */
    @FormUrlEncoded
    @POST("telratix/attendees/config/{currentEtouchesAttendeeId}")
    fun updateDiscoverable(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                           @Field(value = "login", encoded = true) login: String,
                           @Field("hash") hash: String,
                           @Field("eventid") eventId: Long,
                           @Field("currenttimestamp") currentTimeStamp: Long,
                           @Field("isDiscoverable") isDiscoverable: Boolean): Single<com.melvovio.app.modules.telratix.api.session.Response<Any>>

    /**
     * Pairs with updateStatus below, since both decode into CachedEvent, but this one uses the
     * telratix path with the id in the URL.
     */
    @FormUrlEncoded
    @POST("telratix/registrants/mood/{currentEtouchesAttendeeId}")
    fun getStatus(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                  @Field(value = "login", encoded = true) login: String,
                  @Field("hash") hash: String,
                  @Field("eventid") eventId: Long,
                  @Field("currenttimestamp") currentTimeStamp: Long): Single<CachedEvent>

    /**
     * Unlike getStatus, this puts the attendee id in the registrantid field rather than the path,
     * and lives under gateway/call/1.5 rather than telratix.
     */
    @FormUrlEncoded
    @POST("gateway/call/1.5/mood/update")
    fun updateStatus(@Field("registrantid") userId: Long,
                     @Field(value = "login", encoded = true) login: String,
                     @Field("hash") hash: String,
                     @Field("eventid") eventId: Long,
                     @Field("currenttimestamp") currentTimeStamp: Long,
                     @Field("mood") newStatus: String): Single<CachedEvent>

    /**
     * syncBadge and getLinkedBadges share the badges path prefix and reply type. syncBadge adds
     * one badgeId string field, while getLinkedBadges sends only the common fields.
     */
    @FormUrlEncoded
    @POST("telratix/badges/sync/{currentEtouchesAttendeeId}")
    fun syncBadge(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                  @Field(value = "login", encoded = true) login: String,
                  @Field("hash") hash: String,
                  @Field("eventid") eventId: Long,
                  @Field("currenttimestamp") currentTimeStamp: Long,
                  @Field("badgeId") badgeId: String): Single<com.melvovio.app.modules.telratix.api.session.Response<ExpiringValue>>

    @FormUrlEncoded
    @POST("telratix/badges/search/{currentEtouchesAttendeeId}")
    fun getLinkedBadges(@Path("currentEtouchesAttendeeId") currentEtouchesAttendeeId: Long,
                        @Field(value = "login", encoded = true) login: String,
                        @Field("hash") hash: String,
                        @Field("eventid") eventId: Long,
                        @Field("currenttimestamp") currentTimeStamp: Long): Single<com.melvovio.app.modules.telratix.api.session.Response<ExpiringValue>>

}
