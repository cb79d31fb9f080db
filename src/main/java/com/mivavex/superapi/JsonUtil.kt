package com.mivavex.superapi

import org.json.JSONArray
import org.json.JSONObject

object JsonUtil {

    /** The JSON object as a map of maps, lists and values; JSONException for other text. */
    fun jsonToMap(json: String) = toValue(JSONObject(json)) as Map<*, *>

    /**
     * Converts recursively and turns JSONObject.NULL into null, so [1,null] becomes listOf(1,
     * null).
     */
    private fun toValue(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        is JSONArray -> List(value.length()) { toValue(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
