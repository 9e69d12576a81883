package com.nornetec.lyricoverlay.lyrics

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Blocking HTTP over HttpURLConnection; any status comes back as a [Response], network faults throw. */
object Http {
    /** Body decoded as UTF-8; headers map each name to all its values. */
    class Response(val status: Int, val body: String, val headers: Map<String, List<String>>) {
        val ok: Boolean get() = status in 200..299
    }

    fun get(url: String, headers: Map<String, String> = emptyMap()): Response = request("GET", url, headers)

    fun postForm(url: String, params: List<Pair<String, String>>, headers: Map<String, String> = emptyMap()): Response =
        request("POST", url, mapOf("Content-Type" to "application/x-www-form-urlencoded") + headers,
            formEncode(params).toByteArray())

    fun request(method: String, url: String, headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 6000
            conn.readTimeout = 10000
            for ((k, v) in headers) conn.setRequestProperty(k, v)
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            val text = (if (status >= 400) conn.errorStream else conn.inputStream)
                ?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
            // The status line sits under a null name.
            return Response(status, text, conn.headerFields.filterKeys { it != null })
        } finally {
            conn.disconnect()
        }
    }

    /** application/x-www-form-urlencoded query text. */
    fun formEncode(pairs: List<Pair<String, String>>): String =
        pairs.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }

    /** Percent-encode one path segment ("/" included, space as %20). */
    fun quote(text: String): String = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
}
