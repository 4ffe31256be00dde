package com.garvefen.push

import java.io.IOException
import java.lang.reflect.InvocationTargetException
import org.json.JSONException
import org.json.JSONObject

/**
 * Thin push-relay client. All routes live under the relay's /push-api prefix.
 */
object Relay {
    private fun base(baseUrl: String) = baseUrl.trimEnd('/') + "/push-api"

    /**
     * Register this device with the relay; returns the relay's JSON response. The !! throws a
     * NullPointerException if the relay answers registration with no JSON body.
     */
    @Throws(HttpError::class, IOException::class, IllegalAccessException::class,
        InvocationTargetException::class, JSONException::class)
    fun register(baseUrl: String, authToken: String, installId: String, token: String): JSONObject =
        Http.json("POST", "${base(baseUrl)}/v1/devices", authToken,
            JSONObject().put("installId", installId).put("platform", "android").put("token", token))!!

    @Throws(HttpError::class, IOException::class, IllegalAccessException::class,
        InvocationTargetException::class, JSONException::class)
    fun unregister(baseUrl: String, authToken: String, deviceId: String) {
        Http.json("DELETE", "${base(baseUrl)}/v1/devices/$deviceId", authToken)
    }

    /** The device's verification code, or null if the relay returned none. */
    @Throws(HttpError::class, IOException::class, IllegalAccessException::class,
        InvocationTargetException::class, JSONException::class)
    fun verification(baseUrl: String, authToken: String, deviceId: String): String? {
        val j = Http.json("GET", "${base(baseUrl)}/v1/devices/$deviceId/verification", authToken)
        // optString yields an empty string for a missing key, and a JSON null can come back as the
        // text "null", so both are treated as no code; a null response body also gives null.
        return j?.optString("code")?.takeIf { it.isNotEmpty() && it != "null" }
    }

    /** The relay's view of the device: registered, and lastPush in seconds (null when none). */
    @Throws(HttpError::class, IOException::class, IllegalAccessException::class,
        InvocationTargetException::class, JSONException::class)
    fun status(baseUrl: String, authToken: String, deviceId: String): JSONObject? =
        Http.json("GET", "${base(baseUrl)}/v1/devices/$deviceId", authToken)

    /** Asks the relay to send the device a test push. */
    @Throws(HttpError::class, IOException::class, IllegalAccessException::class,
        InvocationTargetException::class, JSONException::class)
    fun test(baseUrl: String, authToken: String, deviceId: String) {
        Http.json("POST", "${base(baseUrl)}/v1/devices/$deviceId/test", authToken)
    }
}
