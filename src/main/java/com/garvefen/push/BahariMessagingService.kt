package com.garvefen.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BahariMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Data messages from the relay: "mail" triggers a mail check, "test" a test notification.
        Background.INSTANCE.markReceived(this)
        // A missing or unknown "type" matches neither branch, so the message is only marked
        // received.
        when (message.data["type"]) {
            "mail" -> MailCheck(this).run(message.data["account"])
            "test" -> MailCheck(this).test(message.data["account"], message.data["body"])
        }
    }

    // Re-register every linked account with the relay under the new token.
    override fun onNewToken(token: String) {
        val vault = Vault(this)
        for (account in vault.accounts()) {
            // One account failing does not stop the others; it keeps its previous deviceId.
            try {
                val resp = Relay.register(account.server, account.auth, account.installId, token)
                // Only deviceId is replaced; the stored account keeps all other fields.
                vault.put(account.copy(deviceId = resp.getString("deviceId")))
            } catch (_: Throwable) {
                // Best-effort: failures are ignored.
            }
        }
    }
}
