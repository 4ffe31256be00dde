/*
 * Sends one JSON request per call and returns the parsed response object, or null when a
 * successful response has a blank body. Any status outside 200..299 becomes an HttpError carrying
 * the server's "error" string if the body parses, else "HTTP <status>".
 */
package com.garvefen.push

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Tiny JSON-over-HTTP client on HttpURLConnection.
 */
object Http {
    fun json(method: String, url: String, auth: String?, body: JSONObject? = null): JSONObject? {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                // Redirects are not followed, so any 3xx status falls into the error branch below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "GarveFen-Android-Push")
                if (auth != null) setRequestProperty("Authorization", auth)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // The body is written before responseCode is read, because reading
                    // responseCode sends the request.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // A missing or blank "error" gives "" and falls back below; for example, a 401
                // with a non-JSON body yields "HTTP 401", and {"error":"forbidden"} yields
                // "forbidden".
                val code = try {
                    JSONObject(raw).optString("error")
                } catch (_: Throwable) {
                    null
                }
                throw HttpError(status, code?.ifBlank { null } ?: "HTTP $status")
            }
            return if (raw.isBlank()) null else JSONObject(raw)
        } finally {
            conn.disconnect()
        }
    }
}
