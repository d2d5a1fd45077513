/*
 * Sends analytics to Mixpanel for the currently selected event. initialize must run first: it
 * keeps the application context and builds a Mixpanel client from that event's "analyticssettings"
 * row, or leaves the client null when it is disabled. A null client turns every later tracking
 * call into a no-op. trackDeviceInfo registers properties that are sent with each later event. The
 * page and action helpers merge caller pairs with entity, optional entity id and optional extra,
 * then pass the map to track, which converts it to JSON.
 */
package com.melvovio.app.utils

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.melvovio.app.utils.database.DatabaseHelper
import org.json.JSONObject
import java.util.Locale

/**
 * Shared mutable state lives here: the context, the client, and the event id the client was built
 * for.
 */
object AnalyticsTracker {

    // The name Java callers use for this object.
    @JvmField val instance = this

    private var appContext: Context? = null
    private var mixpanel: MixpanelAPI? = null
    /**
     * The event id the current client belongs to; initialize compares against it to detect an
     * event switch.
     */
    private var lastEventId: Int = 0

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // With no current event id, nothing changes and any earlier client stays in use.
        val eventId = CurrentEvent.getInstance().eventId
        if (eventId != null) {
            // Only (re)create the Mixpanel instance when missing or when the event changed
            if (mixpanel == null || lastEventId != eventId.toInt()) {
                val analytics = DatabaseHelper.queryFirst("analyticssettings", "eventid", eventId)
                // The setting must be exactly "1", and a missing key defaults to "0". Otherwise
                // the previous client is dropped and tracking stops.
                mixpanel = if (analytics.getString("mixpanelenabled", "0") == "1") {
                    MixpanelAPI.getInstance(context, analytics.getString("mixpaneltoken"))
                } else {
                    null
                }
                // This is recorded even when Mixpanel is disabled, so repeat calls for the same
                // event skip the database query.
                lastEventId = eventId.toInt()
            }
        }
    }

    fun trackDeviceInfo() {
        val eventId = CurrentEvent.getInstance().eventId
        // appContext is still null here if initialize has not run.
        val deviceId = DeviceUtils.getDeviceId(appContext)
        // The split keeps only the part before any underscore, so "en" stays "en".
        val deviceLanguage = Locale.getDefault().language.split("_")[0]
        val eventLanguage = DeviceUtils.getEventLanguage(appContext, eventId)

        // Mixpanel attaches super properties to each later track call; this does nothing unless
        // initialize produced a client.
        mixpanel?.registerSuperProperties(JSONObject().apply {
            put(eventIdKey, eventId)
            put(deviceIdKey, deviceId)
            put(deviceLanguageKey, deviceLanguage)
            put(languageKey, eventLanguage)
            put(appVersionKey, "1.0")
        })
    }

    /**
     * @param pageEntity, entity that is part of this page
     * @param entityId, id belonging to the entity
     * @param params, any extra parameters
     */
    fun trackPage(pageEntity: String, entityId: String?, vararg params: Pair<String, Any?>) {
        // Caller params are copied first and the entity keys are put afterwards. A param named
        // "entity" or "entityid" is overwritten, e.g. ("entity" to "x") with pageEntity "news"
        // sends "news".
        track(
            pageViewEvent, mutableMapOf(*params).apply {
                if (entityId != null) {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            entityIdKey to entityId
                        )
                    )
                } else {
                    putAll(
                        mapOf(
                            entityKey to pageEntity
                        )
                    )
                }
            }
        )
    }

    /**
     * This works like trackPage but also sets "extra", which likewise overrides a caller pair with
     * that key.
     */
    fun trackPageWithExtra(
        pageEntity: String,
        entityId: String?,
        extra: String,
        vararg params: Pair<String, Any?>
    ) {
        track(
            pageViewEvent, mutableMapOf(*params).apply {
                if (entityId != null) {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            entityIdKey to entityId,
                            extraKey to extra
                        )
                    )
                } else {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            extraKey to extra
                        )
                    )
                }
            }
        )
    }

    /**
     * The caller's actionName becomes the Mixpanel event name instead of "pageview".
     */
    fun trackAction(
        actionName: String,
        pageEntity: String,
        entityId: String?,
        vararg params: Pair<String, Any?>
    ) {
        track(
            actionName, mutableMapOf(*params).apply {
                if (entityId != null) {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            entityIdKey to entityId
                        )
                    )
                } else {
                    putAll(
                        mapOf(
                            entityKey to pageEntity
                        )
                    )
                }
            }
        )
    }

    fun trackActionWithExtra(
        actionName: String,
        pageEntity: String,
        entityId: String?,
        extra: String,
        vararg params: Pair<String, Any?>
    ) {
        track(
            actionName, mutableMapOf(*params).apply {
                if (entityId != null) {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            entityIdKey to entityId,
                            extraKey to extra
                        )
                    )
                } else {
                    putAll(
                        mapOf(
                            entityKey to pageEntity,
                            extraKey to extra
                        )
                    )
                }
            }
        )
    }

    private fun track(eventName: String, map: Map<String, Any?>) {
        // In org.json, putting a null value removes the key, so pairs with null values are not
        // sent.
        val json = JSONObject().apply { map.forEach { put(it.key, it.value) } }
        mixpanel?.track(eventName, json)
    }

    private val entityKey = "entity"
    private val entityIdKey = "entityid"
    private val extraKey = "extra"
    private val eventIdKey = "eventid"
    private val deviceIdKey = "deviceid"
    private val deviceLanguageKey = "devicelanguage"
    private val languageKey = "language"
    private val appVersionKey = "appversionnumber"
    private val pageViewEvent = "pageview"
    /**
     * Unlike the other keys, this one is public so code outside this object can reference it.
     */
    const val launcherKey = "launcher"
}
