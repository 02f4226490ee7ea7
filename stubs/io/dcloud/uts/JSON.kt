/*
 * Stand-in for the app runtime's JSON object (io.dcloud.uts.JSON): parse builds UTSJSONObject and
 * UTSArray trees (null for text that is no JSON), stringify writes them back.
 */
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object JSON {
    @Suppress("UNCHECKED_CAST")
    fun <T> parse(text: String): T? = try {
        val tokener = JSONTokener(text)
        val value = tokener.nextValue()
        if (tokener.more()) null else toScript(value) as T?
    } catch (_: Exception) {
        null
    }

    // org.json escapes every "/" as "\/"; script's JSON.stringify does not.
    fun stringify(value: Any?): String = when (val json = toJson(value)) {
        is String -> JSONObject.quote(json)
        else -> json.toString()
    }.replace("\\/", "/")

    private fun toScript(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { obj -> value.keys().forEach { obj[it] = toScript(value.get(it)) } }
        is JSONArray -> UTSArray<Any?>().also { arr -> for (i in 0 until value.length()) arr.add(toScript(value.get(i))) }
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is UTSJSONObject -> toJson(value.toMap())
        is Map<*, *> -> JSONObject().also { obj -> value.forEach { (k, v) -> obj.put(k.toString(), toJson(v)) } }
        is Collection<*> -> JSONArray().also { arr -> value.forEach { arr.put(toJson(it)) } }
        is Array<*> -> toJson(value.toList())
        is Number -> if (value is Double && value % 1.0 == 0.0 && !value.isInfinite()) value.toLong() else value
        else -> value
    }
}
