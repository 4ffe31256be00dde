/*
 * MailCheck asks each stored account's JMAP server for recent unseen inbox mail, posts a
 * notification for each new message, and records the notified ids in Vault so later checks skip
 * them. run and seed go through check, which opens a Jmap session, finds the inbox id (cached in
 * shared preferences) and sends Email/query, Email/get and Mailbox/get as one batched request.
 * post builds on base and adds broadcast actions aimed at NotificationActions. Shown carries a
 * message's fields through intent extras so that repost, sending and sent can later rebuild the
 * same notification. Every notification uses the tag "email:id" with id 1, so a later post for the
 * same message replaces the earlier one.
 */
package com.garvefen.push

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Builder.limitCharSequenceLength
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import com.garvefen.push.JmapKt.result

/**
 * Fetches each account's inbox and posts one notification per new message, with actions (Copy
 * code, Reply, Mark as read).
 */
class MailCheck(private val context: Context) {

    /**
     * The fields a notification shows. email and id together form the tag. message is false for
     * notices such as the test and sign-in prompts, which get no message extra, no avatar and no
     * actions. multi adds the account email as subtext.
     */
    data class Shown(
        val email: String,
        val id: String,
        val sender: String,
        val subject: String,
        val preview: String = "",
        val code: String? = null,
        val multi: Boolean = false,
        val message: Boolean = true,
    ) {
        /**
         * Writes every field except message. Because of this, a Shown rebuilt by from always has
         * message = true.
         */
        fun into(intent: Intent): Intent = intent
            .putExtra(EXTRA_ACCOUNT, email).putExtra(EXTRA_MESSAGE, id)
            .putExtra(X_SENDER, sender).putExtra(X_SUBJECT, subject)
            .putExtra(X_PREVIEW, preview).putExtra("com.garvefen.push.CODE", code)
            .putExtra(X_MULTI, multi)

        companion object {
            // The account and message extras are required, and !! throws if either is missing. The
            // other strings fall back to empty, and code stays null when it is absent.
            fun from(intent: Intent) = Shown(
                email = intent.getStringExtra(EXTRA_ACCOUNT)!!, id = intent.getStringExtra(EXTRA_MESSAGE)!!,
                sender = intent.getStringExtra(X_SENDER) ?: "", subject = intent.getStringExtra(X_SUBJECT) ?: "",
                preview = intent.getStringExtra(X_PREVIEW) ?: "",
                code = intent.getStringExtra("com.garvefen.push.CODE"),
                multi = intent.getBooleanExtra(X_MULTI, false),
            )
        }
    }

    /**
     * A null forAccount checks every stored account. multi counts all stored accounts, not just
     * the filtered ones, so a single-account run still shows the subtext when several accounts
     * exist. Each account's exceptions are swallowed so that one failing server does not stop the
     * others.
     */
    fun run(forAccount: String?) {
        val vault = Vault(context)
        val accounts = vault.accounts().filter { forAccount == null || it.email == forAccount }
        if (accounts.isEmpty()) return
        // No notifications while the app is in the foreground or notifications are not allowed;
        // still check and record the new ids so nothing re-fires later.
        val silent = appInForeground() || !canNotify()
        // The channel is created only when something will be posted.
        if (!silent) ensureChannel()
        for (account in accounts) {
            try { check(vault, account, multi = vault.accounts().size > 1, notify = !silent) }
            catch (_: Throwable) { }
        }
    }

    /**
     * Records the account's current unseen messages as notified without posting anything, so a
     * later run treats them as old. An unknown email returns without doing anything.
     */
    fun seed(forAccount: String) {
        val vault = Vault(context)
        val account = vault.accounts().firstOrNull { it.email == forAccount } ?: return
        try { check(vault, account, multi = false, notify = false) }
        catch (_: Throwable) { }
    }

    /**
     * The fixed id "test" means repeated tests for the same account replace one another. A null
     * account gives the tag ":test" and never shows the subtext.
     */
    fun test(forAccount: String?, text: String?) {
        if (!canNotify()) return
        ensureChannel()
        val multi = Vault(context).accounts().size > 1
        post(Shown(forAccount ?: "", "test", "Bahari Mail", text ?: "Notifications are working.",
            multi = multi && forAccount != null, message = false))
    }

    /**
     * A non-null updatedTitle replaces the short and expanded text and turns on only-alert-once,
     * so the update does not sound again.
     */
    fun repost(intent: Intent, updatedTitle: String?) {
        if (!canNotify()) return
        ensureChannel()
        post(Shown.from(intent), updatedTitle = updatedTitle)
    }

    /**
     * Replaces the message's notification (same tag, id 1) with indeterminate progress and no
     * style or actions. Nothing checks permission or creates the channel here, and any failure
     * from notify is swallowed.
     */
    fun sending(intent: Intent) {
        val s = Shown.from(intent)
        base(s).apply {
            mContentText = limitCharSequenceLength("Sending reply…"); setStyle(null); mProgressIndeterminate = true
            setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        }.build().let { runCatching { NotificationManagerCompat.from(context).notify(tag(s), 1, it) } }
    }

    fun sent(intent: Intent) {
        val s = Shown.from(intent)
        base(s).apply {
            // mTimeout of 4000 ms has the system remove the notification after four seconds on
            // Android 8.0 and later.
            mContentText = limitCharSequenceLength("Reply sent"); setStyle(null); mTimeout = 4000
            setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        }.build().let { runCatching { NotificationManagerCompat.from(context).notify(tag(s), 1, it) } }
    }

    /**
     * Cancels only this channel's notifications. Below Android 8.0 it does nothing, since channel
     * ids do not exist there.
     */
    fun clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            for (active in manager.activeNotifications
                .filter { it.notification.channelId == CHANNEL }) {
                manager.cancel(active.tag, active.id)
            }
        }
    }

    // ---- the check itself ----

    private fun check(vault: Vault, account: PushAccount, multi: Boolean, notify: Boolean) {
        // Only HttpError is handled here. Any other exception goes up to the catch in run or seed.
        val jmap = try {
            Jmap.open(account)
        } catch (e: HttpError) {
            // A 401 or 403 means the credentials were rejected. The account then gets a sign-in
            // prompt (its fixed id lets repeats replace each other), is removed from the vault,
            // and its device is unregistered from the relay on a best-effort basis. Any other
            // status just ends this check and keeps the account.
            if (e.status == 401 || e.status == 403) {
                if (notify) post(Shown(account.email, "signin", "Bahari Mail",
                    "Open Bahari Mail and sign in again to keep getting new-mail notifications" +
                        if (multi) " for ${account.email}." else ".",
                    multi = multi, message = false))
                vault.remove(account.email)
                account.deviceId?.let { did ->
                    runCatching { Relay.unregister(account.server, account.auth, did) }
                }
            }
            return
        }
        // Without an inbox id the check ends without recording anything.
        val inbox = inboxId(jmap, account) ?: return
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
        // 48 * 60 * 60_000 = 172,800,000 ms, so only mail received in the last 48 hours counts,
        // formatted as a UTC timestamp.
        val after = fmt.format(Date(System.currentTimeMillis() - 48 * 60 * 60_000))
        // Email/get takes its ids by back-reference to the "/ids" of call "q", so the server
        // chains the query into the fetch. That yields up to 10 unseen inbox messages, newest
        // first.
        val results = jmap.run(
            jmap.call("Email/query", "q", JSONObject()
                .put("filter", JSONObject().put("inMailbox", inbox).put("notKeyword", "\$seen")
                    .put("after", after))
                .put("sort", JSONArray().put(JSONObject().put("property", "receivedAt").put("isAscending", false)))
                .put("limit", 10)),
            jmap.call("Email/get", "g", JSONObject()
                .put("#ids", JSONObject().put("resultOf", "q").put("name", "Email/query").put("path", "/ids"))
                .put("properties", JSONArray().put("id").put("from").put("subject").put("preview"))),
            jmap.call("Mailbox/get", "b", JSONObject()
                .put("ids", JSONArray().put(inbox))
                .put("properties", JSONArray().put("unreadEmails"))),
        )
        val list = result(results, "g").optJSONArray("list") ?: return
        // The unread count is optional. A failure or missing value gives 0, which leaves the badge
        // number unset in post.
        val unread = runCatching {
            result(results, "b").optJSONArray("list")?.optJSONObject(0)?.optInt("unreadEmails")
        }.getOrNull() ?: 0
        val seen = vault.notified(account.email)
        val fresh = (0 until list.length()).map { list.getJSONObject(it) }
            .filter { it.getString("id") !in seen }
        // Reversing puts the messages oldest first, so they post in time order and takeLast picks
        // the newest. Example: fresh [f,e,d,c,b,a] becomes [a..f], takeLast(5) posts b to f, and a
        // is only recorded.
        val ordered = if (fresh.size > 1) fresh.reversed() else fresh
        if (ordered.isEmpty()) return

        if (notify) {
            // At most five notifications, the newest, are posted per account per check; the older
            // rest are still marked as notified below.
            for (email in ordered.takeLast(5)) {
                // The sender is the first address's name, else its email, else "New message".
                // optString gives "" for a missing key, which counts as blank.
                val from = email.optJSONArray("from")?.optJSONObject(0)
                val fromName = from?.optString("name")
                val fromEmail = from?.optString("email")
                val sender = when {
                    fromName != null && !fromName.isBlank() -> fromName
                    fromEmail != null && !fromEmail.isBlank() -> fromEmail
                    else -> "New message"
                }
                val subject = email.optString("subject").ifBlank { "(no subject)" }
                // Runs of whitespace, newlines included, collapse to single spaces.
                val preview = email.optString("preview").replace(Regex("\\s+"), " ").trim()
                // The raw subject is searched, not the "(no subject)" placeholder.
                val code = Otp.INSTANCE.find(email.optString("subject"), preview)
                post(Shown(account.email, email.getString("id"), sender, subject, preview, code, multi),
                    unread = unread)
            }
        }
        // Every id in ordered is recorded, including those older than the newest five and those seen
        // in silent or seed runs, so none of them fire on a later check.
        vault.setNotified(account.email, seen + ordered.map { it.getString("id") })
    }

    /**
     * Once found, the id is read from preferences without contacting the server. An empty or
     * missing id is not cached and comes back as null.
     */
    private fun inboxId(jmap: Jmap, account: PushAccount): String? {
        prefs().getString("inbox:" + account.email, null)?.let { return it }
        val result = result(jmap.run(jmap.call("Mailbox/query", "m", JSONObject().put("filter", JSONObject().put("role", "inbox")))), "m")
        val id = result.optJSONArray("ids")?.optString(0)?.takeIf { it.isNotEmpty() }
        if (id != null) prefs().edit().putString("inbox:" + account.email, id).apply()
        return id
    }

    // ---- notifications ----

    private fun base(s: Shown): NotificationCompat.Builder {
        // CLEAR_TOP with SINGLE_TOP reuses a running launcher activity. The message id is added
        // only for real messages.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_ACCOUNT, s.email)
                if (s.message) putExtra(EXTRA_MESSAGE, s.id)
            }
        val openPending = open?.let {
            // The request code comes from the tag hash, so each message gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras.
            PendingIntent.getActivity(context, tag(s).hashCode(), it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(context, CHANNEL).apply {
            mNotification.icon = R.drawable.ic_stat_bahari
            mColor = BRAND
            mContentTitle = limitCharSequenceLength(s.sender)
            // The account email is shown only when more than one account exists.
            mSubText = limitCharSequenceLength(if (s.multi) s.email else null)
            mCategory = "email"
            // Groups notifications per account.
            mGroupKey = "mail:${s.email}"
            setFlag(Notification.FLAG_AUTO_CANCEL, true)
            mContentIntent = openPending
            if (s.message) setLargeIcon(Avatar.INSTANCE.of(context, s.sender))
        }
    }

    private fun post(s: Shown, updatedTitle: String? = null, unread: Int = 0) {
        // For messages with a preview, the expanded text is a bold subject, a newline, then the
        // preview. Otherwise it is the plain subject.
        val text = if (s.message && s.preview.isNotEmpty())
            SpannableStringBuilder().apply {
                append(s.subject, StyleSpan(android.graphics.Typeface.BOLD), 0)
                append("\n").append(s.preview)
            } else s.subject
        val builder = base(s)
        val actions = builder.mActions
        // updatedTitle overrides both the collapsed text and the expanded text.
        builder.mContentText = limitCharSequenceLength(updatedTitle ?: s.subject)
        builder.setStyle(NotificationCompat.BigTextStyle().apply { mBigText = limitCharSequenceLength(updatedTitle ?: text) })
        if (updatedTitle != null) builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
        // The unread count sets the notification number and a small badge icon.
        if (unread > 0) { builder.mNumber = unread; builder.mBadgeIcon = Notification.BADGE_ICON_SMALL }

        // Actions are added in this order: Copy (only when a code was found), Mark as read, Reply.
        if (s.message) {
            s.code?.let { code ->
                actions.add(
                    action(s, "com.garvefen.push.COPY", R.drawable.ic_action_copy, "Copy $code").build())
            }
            actions.add(
                action(s, "com.garvefen.push.READ", R.drawable.ic_action_read, "Mark as read")
                    .apply { mSemanticAction = Notification.Action.SEMANTIC_ACTION_MARK_AS_READ }.build())
            actions.add(
                action(s, "com.garvefen.push.REPLY", R.drawable.ic_action_reply, "Reply", true).apply {
                    mSemanticAction = Notification.Action.SEMANTIC_ACTION_REPLY
                    (mRemoteInputs ?: ArrayList<RemoteInput>().also { mRemoteInputs = it })
                        .add(RemoteInput("reply", "Reply to ${s.sender}", Bundle(), HashSet<String>()))
                    mAllowGeneratedReplies = false
                }.build())
        }

        // The id is always 1, so the tag alone tells notifications apart.
        runCatching { NotificationManagerCompat.from(context).notify(tag(s), 1, builder.build()) }
    }

    private fun action(s: Shown, action: String, icon: Int, title: String, mutable: Boolean = false): NotificationCompat.Action.Builder {
        // Only the reply action needs a mutable intent so the system can fill in the typed text.
        val flags = (if (mutable) (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            else PendingIntent.FLAG_IMMUTABLE) or PendingIntent.FLAG_UPDATE_CURRENT
        // Adding the action to the tag hash gives each action of each message a distinct request
        // code, so their extras do not overwrite one another.
        val broadcast = PendingIntent.getBroadcast(context, "${tag(s)}:$action".hashCode(),
            s.into(Intent(context, NotificationActions::class.java).setAction(action)), flags)
        return NotificationCompat.Action.Builder(icon, title, broadcast).apply { mShowsUserInterface = false }
    }

    /**
     * Calling this again for an existing channel does not reset the importance a user has changed.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "New mail", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "A notification for each new message in your Inbox" })
    }

    /**
     * Before Android 13 there is no runtime permission for posting notifications.
     */
    private fun canNotify() = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * getMyMemoryState fills in this process's importance. Foreground or any more important
     * (lower) value counts as in use.
     */
    private fun appInForeground(): Boolean =
        ActivityManager.RunningAppProcessInfo().apply { ActivityManager.getMyMemoryState(this) }
            .importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    private fun prefs() = context.getSharedPreferences("bahari_push_state", Context.MODE_PRIVATE)
    private fun tag(s: Shown) = "${s.email}:${s.id}"

    companion object {
        const val EXTRA_ACCOUNT = "com.garvefen.push.ACCOUNT"
        const val EXTRA_MESSAGE = "com.garvefen.push.MESSAGE"
        private const val X_SENDER = "com.garvefen.push.SENDER"
        private const val X_SUBJECT = "com.garvefen.push.SUBJECT"
        private const val X_PREVIEW = "com.garvefen.push.PREVIEW"
        private const val X_MULTI = "com.garvefen.push.MULTI"

        const val CHANNEL = "new_mail"
        /**
         * toInt is needed because this hex literal does not fit in an Int, so Kotlin types it as
         * Long.
         */
        private const val BRAND = 0xFF1E2A78.toInt()
    }
}
