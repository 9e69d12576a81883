package com.nornetec.lyricoverlay.lyrics

import org.json.JSONArray
import org.json.JSONObject

/** Null-tolerant reads over org.json: a missing parent or key gives null / "" / false / []. */
object Json {
    fun parseObject(text: String?): JSONObject? = try { JSONObject(text ?: "") } catch (_: Exception) { null }

    fun parseArray(text: String?): JSONArray? = try { JSONArray(text ?: "") } catch (_: Exception) { null }

    fun obj(o: JSONObject?, k: String): JSONObject? = o?.optJSONObject(k)

    fun arr(o: JSONObject?, k: String): JSONArray? = o?.optJSONArray(k)

    /** The array's object elements; other elements are skipped. */
    fun objects(a: JSONArray?): List<JSONObject> =
        if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }

    /** Strings as they are, numbers and booleans as text; "" when absent or JSON null. */
    fun str(o: JSONObject?, k: String): String {
        val v = o?.opt(k)
        return if (v == null || v == JSONObject.NULL) "" else v.toString()
    }

    fun dbl(o: JSONObject?, k: String): Double? = (o?.opt(k) as? Number)?.toDouble()

    fun bool(o: JSONObject?, k: String): Boolean = o?.optBoolean(k, false) == true

    @JvmName("objOf") fun JSONObject?.obj(k: String): JSONObject? = obj(this, k)

    @JvmName("arrOf") fun JSONObject?.arr(k: String): JSONArray? = arr(this, k)

    @JvmName("objectsOf") fun JSONArray?.objects(): List<JSONObject> = objects(this)

    @JvmName("strOf") fun JSONObject?.str(k: String): String = str(this, k)
}
