/*
 * Gson adapter that writes Dates as UTC timestamp strings with milliseconds and parses them back,
 * using one shared SimpleDateFormat. Both directions are synchronized on the adapter because
 * SimpleDateFormat is not thread-safe.
 */
package com.telratix.loopdmodules.util

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateTypeAdapter : JsonDeserializer<Any>, JsonSerializer<Any> {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)

    init {
        // The Z in the pattern is literal text, so the formatter must run in GMT for the suffix to
        // be true, and epoch 0 formats as 1970-01-01T00:00:00.000Z.
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
    }

    override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext)
            = deserializeDate(element, type, context)

    override fun serialize(o: Any, type: Type, context: JsonSerializationContext)
            = serializeDate(o as Date, type, context)

    @Synchronized
    fun serializeDate(date: Date, type: Type, jsonSerializationContext: JsonSerializationContext): JsonElement {
        return JsonPrimitive(dateFormat.format(date))
    }

    @Synchronized
    fun deserializeDate(jsonElement: JsonElement, type: Type,
                        jsonDeserializationContext: JsonDeserializationContext): Date {
        try {
            return dateFormat.parse(jsonElement.asString)
        } catch (e: ParseException) {
            throw JsonParseException(e)
        }
    }
}
