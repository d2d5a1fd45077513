/*
 * Holds one process-wide PubNub client, configured from application resources the first time the
 * object is accessed. It relays incoming messages, presence events and status events through three
 * Rx PublishSubjects, converting message payloads to ApiPayload first. Callers work with
 * networking channels by id, named "networking_<id>". Subscribing tracks a single current channel
 * and drops the previous one first. Push registration for the same channel names uses separate
 * enable and remove calls keyed by a device id, which run asynchronously and only log their
 * outcome.
 */
package com.telratix.loopdmodules.util

import com.melvovio.advanceautoparts300001064.R
import com.melvovio.app.TCApplication
import com.telratix.loopdmodules.messages.ApiPayload
import com.pubnub.api.PNConfiguration
import com.pubnub.api.PubNub
import com.pubnub.api.callbacks.PNCallback
import com.pubnub.api.callbacks.SubscribeCallback
import com.pubnub.api.enums.PNPushType
import com.pubnub.api.models.consumer.PNStatus
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult
import com.pubnub.api.models.consumer.push.PNPushAddChannelResult
import com.pubnub.api.models.consumer.push.PNPushRemoveChannelResult
import rx.subjects.PublishSubject

object PubNubManager {

    /**
     * PublishSubjects replay nothing: a subscriber gets only events emitted after it attaches.
     */
    val presenceSubject = PublishSubject.create<PNPresenceEventResult>()!!
    val statusSubject = PublishSubject.create<PNStatus>()!!
    val messageSubject = PublishSubject.create<ApiPayload>()!!

    /**
     * Assigned only in init; all channel and push calls go through this client.
     */
    private var pubnub: PubNub

    /**
     * Registered in init, this forwards each PubNub event to its matching subject.
     */
    private val listener = object : SubscribeCallback() {
        override fun message(pubnub: PubNub, message: PNMessageResult) {
            Logger.log("pubnub channel: ${message.channel}, message: ${message.message}")
            // Subscribers receive the converted ApiPayload, never the raw PNMessageResult.
            messageSubject.onNext(ApiPayload.fromJson(message.message))
        }

        override fun presence(pubnub: PubNub, presence: PNPresenceEventResult) {
            presenceSubject.onNext(presence)
        }

        override fun status(pubnub: PubNub, status: PNStatus) {
            statusSubject.onNext(status)
        }
    }

    /**
     * Runs on first access to PubNubManager, so TCApplication's instance must already exist then;
     * origin and the secure flag come from app resources.
     */
    init {
        val pnConfiguration = PNConfiguration()
        pnConfiguration.publishKey = "YOUR_PUBNUB_PUBLISH_KEY"
        pnConfiguration.subscribeKey = "YOUR_PUBNUB_SUBSCRIBE_KEY"
        pnConfiguration.origin = TCApplication.getInstance().getString(R.string.pubnub_origin)
        pnConfiguration.isSecure = TCApplication.getInstance().resources.getBoolean(R.bool.pubnub_secure)
        pubnub = PubNub(pnConfiguration)
        // The listener is attached before any subscribe call can run, so events from later
        // subscriptions reach the subjects.
        pubnub.addListener(listener)
    }

    private fun subscribeChannel(channel: String) {
        Logger.log("subscribeChannel channel: $channel")
        // Returns without waiting; the listener's status callback reports the outcome, which is
        // forwarded to statusSubject.
        pubnub.subscribe().channels(listOf(channel)).execute()
    }

    private fun unsubscribeChannel(channel: String) {
        Logger.log("unsubscribeChannel channel: $channel")
        pubnub.unsubscribe().channels(listOf(channel)).execute()
    }

    private fun enablePushNotificationsOnChannel(redId: String, channel: String) {
        // Registers the device id for GCM pushes on one channel; the callback only logs success or
        // errorData, and a null status logs nothing.
        pubnub.addPushNotificationsOnChannels().channels(listOf(channel)).deviceId(redId).pushType(PNPushType.GCM).async(object : PNCallback<PNPushAddChannelResult>() {
            override fun onResponse(result: PNPushAddChannelResult?, status: PNStatus?) {
                status?.apply {
                    if (!isError) {
                        Logger.log("enablePushNotificationsOnChannel redId: $redId, channel: $channel")
                    } else {
                        Logger.log("enablePushNotificationsOnChannel error: $errorData, redId: $redId, channel: $channel")
                    }
                }
            }
        })

    }

    private fun removePushNotificationsFromChannel(redId: String, channel: String) {
        // Mirror of the enable call: unregisters GCM pushes for the device id on the channel and
        // only logs the result.
        pubnub.removePushNotificationsFromChannels().channels(listOf(channel)).deviceId(redId).pushType(PNPushType.GCM).async(object : PNCallback<PNPushRemoveChannelResult>(){
            override fun onResponse(result: PNPushRemoveChannelResult?, status: PNStatus?) {
                status?.apply {
                    if (!isError) {
                        Logger.log("removePushNotificationsFromChannel redId: $redId, channel: $channel")
                    } else {
                        Logger.log("removePushNotificationsFromChannel error: $errorData, redId: $redId, channel: $channel")
                    }
                }
            }
        })
    }

    /**
     * Does nothing unless both arguments are non-null; for example, id 42 registers channel
     * networking_42.
     */
    fun enablePushNotificationsForNetworking(redId: String?, id: Long?) {
        if (redId != null && id != null) {
            enablePushNotificationsOnChannel(redId, "networking_$id")
        }
    }

    /**
     * Same null guard and channel naming as the enable call, so enable and remove always target
     * the same channel for one id.
     */
    fun removePushNotificationsForNetworking(redId: String?, id: Long?) {
        if (redId != null && id != null) {
            removePushNotificationsFromChannel(redId, "networking_$id")
        }
    }

    /**
     * Only one networking channel is tracked at a time; null means none.
     */
    private var currentChannel: String? = null

    /**
     * Switching from id 7 to 9 unsubscribes networking_7, then subscribes networking_9; repeating
     * id 9 unsubscribes and resubscribes it.
     */
    fun subscribeNetworkingChannel(id: Long) {
        currentChannel?.let {
            unsubscribeNetworkingChannel(it)
        }
        currentChannel = "networking_$id"
        subscribeChannel("networking_$id")
    }

    /**
     * With no argument, this unsubscribes the tracked channel; currentChannel is also cleared when
     * a different explicit channel is passed.
     */
    fun unsubscribeNetworkingChannel(channel: String? = currentChannel) {
        channel?.let {
            unsubscribeChannel(it)
            currentChannel = null
        }
    }
}
