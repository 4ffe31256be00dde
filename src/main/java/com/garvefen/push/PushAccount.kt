package com.garvefen.push

import org.json.JSONObject

/** A linked account as stored in [Vault]: where its server is, how to sign in, and its relay device. */
data class PushAccount(
    val email: String,
    val server: String,
    val auth: String,
    val installId: String,
    val deviceId: String?,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("email", email).put("server", server).put("auth", auth)
        .put("installId", installId).put("deviceId", deviceId ?: JSONObject.NULL)

    companion object {
        // A missing deviceId, or a JSON null, reads as none.
        fun from(json: JSONObject) = PushAccount(
            email = json.getString("email"), server = json.getString("server"),
            auth = json.getString("auth"), installId = json.getString("installId"),
            deviceId = if (json.isNull("deviceId")) null else json.getString("deviceId"),
        )
    }
}
