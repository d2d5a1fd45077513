/*
 * Gson deserializer that turns a JSON array of strings into a RealmList of RealmString wrappers,
 * so that string lists can be stored in Realm.
 */
package com.telratix.loopdmodules.realm

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException

import io.realm.RealmList

import java.lang.reflect.Type

class RealmStringDeserializer : JsonDeserializer<Any> {
    override fun deserialize(element: JsonElement, type: Type,
                             context: JsonDeserializationContext): Any {
        return parseStrings(element, type, context)
    }

    /**
     * Turns a JsonArray into a RealmList of RealmStrings.
     */
    @Throws(JsonParseException::class)
    fun parseStrings(json: JsonElement, typeOfT: Type,
                     context: JsonDeserializationContext): RealmList<RealmString> {
        val value = RealmList<RealmString>()
        // Each element is read with asString, so ["a","b"] gives two RealmStrings, and input that
        // is not an array makes asJsonArray throw.
        json.asJsonArray.mapTo(value) { RealmString(it.asString) }
        return value
    }
}
