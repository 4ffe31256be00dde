/*
 * Handles the Copy, Mark read and Reply actions of a message notification, which is identified by
 * account and message id. `onReceive` picks the branch by intent action. Copy works synchronously.
 * Mark read and Reply run on a separate thread through `background`, which holds the broadcast
 * open with `goAsync` until `runTaskAndFinish` calls `finish`. A reply makes three JMAP requests
 * in sequence: it reads the original message, identities and folders; creates a draft and submits
 * it in one batch; then flags the original. Every failure becomes an `IllegalStateException` or a
 * thrown I/O or HTTP error, which `reason` turns into the text of the reposted notification.
 */
package com.garvefen.push;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.text.StringsKt;

/**
 * The receiver behind the notification buttons: Copy code, Mark read and inline Reply.
 * It runs without any UI of ours, so it loads the account from {@link Vault} and talks to the
 * server itself; a reply that fails is reported back in the notification.
 */
public final class NotificationActions extends BroadcastReceiver {
    /**
     * The action strings must match the actions the notification buttons put on their intents;
     * `KEY_REPLY` is the RemoteInput key whose typed text is read in the Reply branch.
     */
    public static final String REPLY = "com.garvefen.push.REPLY";
    public static final String COPY = "com.garvefen.push.COPY";
    public static final String READ = "com.garvefen.push.READ";
    public static final String EXTRA_CODE = "com.garvefen.push.CODE";
    public static final String KEY_REPLY = "reply";
    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        // Account, message id and action are all required; if any is missing the broadcast is
        // ignored and the notification is left alone.
        String account = intent.getStringExtra("com.garvefen.push.ACCOUNT");
        if (account == null) return;
        String message = intent.getStringExtra("com.garvefen.push.MESSAGE");
        if (message == null) return;
        // The notification is addressed by the tag "account:message" together with id 1, so Copy
        // and Mark read can cancel exactly this one.
        String tag = account + ':' + message;
        NotificationManager nm = NotificationManagerCompat.from(context).mNotificationManager;
        String action = intent.getAction();
        if (action == null) return;

        switch (action) {
            case REPLY:
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                CharSequence typed = results == null ? null : results.getCharSequence(KEY_REPLY);
                // Trimming makes whitespace-only input count as empty, so it is reposted rather
                // than sent as a blank reply.
                String text = typed == null ? null : StringsKt.trim(typed.toString()).toString();
                if (text == null || text.length() == 0) {
                    // Nothing typed: put the notification back without an error.
                    new MailCheck(context).repost(intent, null);
                    return;
                }
                // Called on the receiver's thread before the network work starts, so the
                // notification changes state at once.
                new MailCheck(context).sending(intent);
                background(this, () -> {
                    // The failure is kept rather than rethrown, because `runTaskAndFinish` would
                    // swallow it and the user would never see why the reply failed.
                    Throwable failure = null;
                    try {
                        reply(context, account, message, text);
                    } catch (Throwable t) {
                        failure = t;
                    }
                    if (failure == null) {
                        new MailCheck(context).sent(intent);
                    } else {
                        // For example, a deleted original gives "Reply not sent: the message was
                        // deleted. Tap to open the message."
                        new MailCheck(context).repost(intent, "Reply not sent: " + reason(failure) + " Tap to open the message.");
                    }
                    return Unit.INSTANCE;
                });
                break;
            case COPY:
                String code = intent.getStringExtra(EXTRA_CODE);
                if (code != null) {
                    copy(context, code);
                    // The notification is only dismissed when a code was actually present to copy.
                    nm.cancel(tag, 1);
                }
                break;
            case READ:
                // Cancelled before the network call, so the notification disappears even when
                // marking read later fails; that failure is swallowed in `runTaskAndFinish`.
                nm.cancel(tag, 1);
                background(this, () -> {
                    markRead(context, account, message);
                    return Unit.INSTANCE;
                });
                break;
        }
    }

    /** Clipboard is local, so no goAsync(). */
    private void copy(Context context, String code) {
        ClipboardManager cm = context.getSystemService(ClipboardManager.class);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText("Code", code);
        // Mark the code sensitive so it is hidden from clipboard previews.
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        clip.getDescription().setExtras(extras);
        cm.setPrimaryClip(clip);
        // From Android 13 the system shows its own confirmation when the clipboard changes, so the
        // toast is only shown on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) Toast.makeText(context, "Code " + code + " copied", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs a broadcast's work on a background thread, keeping the broadcast alive with
     * {@code goAsync()} until the work ends; errors from the work are swallowed.
     */
    private static void background(BroadcastReceiver receiver, Function0 work) {
        // `goAsync` has to be called while `onReceive` is still running; the returned result is
        // handed to the new thread to finish.
        BroadcastReceiver.PendingResult result = receiver.goAsync();
        new Thread(() -> runTaskAndFinish(work, result)).start();
    }

    private static void runTaskAndFinish(Function0 task,
                                  PendingResult result) {
        try {
            task.invoke();
        } catch (Throwable ignore) {
            // A failing action must not crash the process.
        } finally {
            // In `finally` so the broadcast is released whether the work succeeds or throws.
            result.finish();
        }
    }

    private void markRead(Context context, String account, String message) {
        try {
            Jmap jmap = Jmap.Companion.open(account(context, account));
            // A JMAP patch path such as "keywords/$seen" sets only that keyword and leaves the
            // message's other keywords untouched.
            jmap.run(new JSONArray[]{jmap.call("Email/set", "u", new JSONObject().put("update",
                    new JSONObject().put(message, new JSONObject().put("keywords/$seen", true))))});
        } catch (Throwable t) {
            // Lets the checked exceptions from JSON and the network leave a method that declares
            // none; in the Mark read path they end in `runTaskAndFinish`.
            throw sneakyThrow(t);
        }
    }

    /** The stored account for {@code address}; fails when this phone has none. */
    private PushAccount account(Context context, String address) {
        // The match is exact and case-sensitive, unlike the case-insensitive comparison in
        // `pickIdentity`; with no match an `IllegalStateException` is thrown.
        for (PushAccount candidate : new Vault(context).accounts()) if (Intrinsics.areEqual(candidate.getEmail(), address)) return candidate;
        Intrinsics.throwIllegalState("you're signed out on this phone");
        return null;
    }

    /**
     * Answers the message. In-Reply-To and References carry the original's own Message-ID and
     * the chain it was already in, so the reply joins the original's thread.
     */
    private void reply(Context context, String address, String messageId, String text)
            throws HttpError, IOException, IllegalAccessException, InvocationTargetException, JSONException {
        PushAccount account = account(context, address);

        Jmap jmap = Jmap.Companion.open(account);
        // One round trip carrying four calls, each tagged e, i, d or s; the same tag is later
        // passed to `JmapKt.result` to read that call's response. An `ids` value of null in
        // Identity/get asks for every identity.
        JSONArray responses = jmap.run(new JSONArray[]{
                jmap.call("Email/get", "e", new JSONObject()
                        .put("ids", new JSONArray().put(messageId))
                        .put("properties", new JSONArray()
                                .put("from").put("replyTo").put("subject").put("messageId").put("references"))),
                jmap.call("Identity/get", "i", new JSONObject().put("ids", JSONObject.NULL)),
                // Folders are found by their role, not by their name.
                jmap.call("Mailbox/query", "d", new JSONObject().put("filter", new JSONObject().put("role", "drafts"))),
                jmap.call("Mailbox/query", "s", new JSONObject().put("filter", new JSONObject().put("role", "sent")))
        });

        // An empty list gives null here, which is reported as a deleted message.
        JSONObject original = JmapKt.result(responses, "e").getJSONArray("list").optJSONObject(0);
        if (original == null) {
            Intrinsics.throwIllegalState("the message was deleted");
            return;
        }
        JSONArray drafts = JmapKt.result(responses, "d").optJSONArray("ids");
        // `optString` yields an empty string rather than null for a missing entry, hence the
        // length check on the next line.
        String draftsFolder = drafts == null ? null : drafts.optString(0);
        if (draftsFolder == null || draftsFolder.length() <= 0) draftsFolder = null;
        if (draftsFolder == null) {
            Intrinsics.throwIllegalState("no Drafts folder");
            return;
        }
        JSONArray sent = JmapKt.result(responses, "s").optJSONArray("ids");
        String sentFolder = sent == null ? null : sent.optString(0);
        // Unlike Drafts, a missing Sent folder is allowed; the sent copy then simply gets no Sent
        // mailbox.
        if (sentFolder == null || sentFolder.length() <= 0) sentFolder = null;

        JSONObject identity = pickIdentity(JmapKt.result(responses, "i").getJSONArray("list"), account.getEmail());
        if (identity == null) {
            Intrinsics.throwIllegalState("no sending address");
            return;
        }

        // Reply-To wins only when it is present and non-empty; an empty array falls back to From,
        // just as a missing one does.
        JSONArray to = original.optJSONArray("replyTo");
        if (to != null) {
            if (to.length() <= 0) to = null;
            if (to == null) to = original.optJSONArray("from");
        } else {
            to = original.optJSONArray("from");
        }
        if (to == null || to.length() == 0) {
            Intrinsics.throwIllegalState("the message has no sender");
            return;
        }

        String subject = original.optString("subject");
        // Case is ignored, so "RE: Invoice" is kept as it is, while
        // "Invoice" becomes "Re: Invoice". A missing subject becomes "Re: ".
        if (!Pattern.compile("^\\s*re:", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(subject).find()) subject = "Re: " + subject;

        JSONArray messageIds = original.optJSONArray("messageId");
        if (messageIds == null) messageIds = new JSONArray();
        JSONArray references = new JSONArray();
        JSONArray previous = original.optJSONArray("references");
        // The old chain comes first and the original's own ids last. For example, references [a,
        // b] and Message-ID [c] give References [a, b, c] and In-Reply-To [c].
        if (previous != null) for (int i = 0, n = previous.length(); i < n; i++) references.put(previous.getString(i));
        for (int i = 0, n = messageIds.length(); i < n; i++) references.put(messageIds.getString(i));

        // Saved first as a seen draft in Drafts; the submission then sends that email by reference.
        JSONObject draft = new JSONObject()
                .put("mailboxIds", new JSONObject().put(draftsFolder, true))
                .put("keywords", new JSONObject().put("$draft", true).put("$seen", true))
                .put("from", new JSONArray().put(new JSONObject()
                        .put("name", identity.optString("name"))
                        .put("email", identity.getString("email"))))
                .put("to", to)
                .put("subject", subject)
                .put("bodyValues", new JSONObject().put("text", new JSONObject().put("value", text)))
                .put("bodyStructure", new JSONObject().put("partId", "text").put("type", "text/plain"));
        // Empty header lists are left out of the draft instead of being sent as empty arrays.
        if (messageIds.length() > 0) draft.put("inReplyTo", messageIds);
        if (references.length() > 0) draft.put("references", references);

        // Once sent, the copy loses $draft, leaves Drafts and goes to Sent when there is one.
        JSONObject onSend = new JSONObject()
                .put("keywords/$draft", JSONObject.NULL)
                .put("mailboxIds/" + draftsFolder, JSONObject.NULL);
        if (sentFolder != null) onSend.put("mailboxIds/" + sentFolder, true);

        // "#draft" names the email created by the first call of this same request, and "#send"
        // names the submission, so the order of the two calls matters.
        JSONArray mailResponses = jmap.run(new JSONArray[]{
                jmap.call("Email/set", "c", new JSONObject().put("create", new JSONObject().put("draft", draft))),
                jmap.call("EmailSubmission/set", "s", new JSONObject()
                        .put("create", new JSONObject().put("send", new JSONObject()
                                .put("identityId", identity.getString("id"))
                                .put("emailId", "#draft")))
                        .put("onSuccessUpdateEmail", new JSONObject().put("#send", onSend)))
        });

        // Either call can fail on its own; report the first failure.
        JSONObject notCreated = JmapKt.result(mailResponses, "c").optJSONObject("notCreated");
        // A missing `notCreated`, or one without a "draft" entry, means the draft was saved.
        if (notCreated != null) {
            JSONObject why = notCreated.optJSONObject("draft");
            if (why != null) {
                String description = why.optString("description");
                Intrinsics.throwIllegalState(StringsKt.isBlank(description) ? "the message could not be saved" : description);
                return;
            }
        }
        notCreated = JmapKt.result(mailResponses, "s").optJSONObject("notCreated");
        if (notCreated != null) {
            JSONObject why = notCreated.optJSONObject("send");
            if (why != null) {
                // The send failed: remove the draft that was created for it.
                JSONObject created = JmapKt.result(mailResponses, "c").optJSONObject("created");
                JSONObject made = created == null ? null : created.optJSONObject("draft");
                String draftId = made == null ? null : made.optString("id");
                // Errors from the cleanup are ignored so that the send failure, not the cleanup,
                // is what gets reported.
                if (draftId != null) try {
                    jmap.run(new JSONArray[]{
                            jmap.call("Email/set", "x", new JSONObject().put("destroy", new JSONArray().put(draftId)))
                    });
                } catch (Throwable ignored) {
                }
                String description = why.optString("description");
                Intrinsics.throwIllegalState(StringsKt.isBlank(description) ? "the server refused to send it" : description);
                return;
            }
        }

        // Flagging the original is best-effort: the reply has already gone.
        try {
            // Runs only after both the draft and the submission succeeded.
            jmap.run(new JSONArray[]{
                    jmap.call("Email/set", "u", new JSONObject().put("update",
                            new JSONObject().put(messageId, new JSONObject()
                                    .put("keywords/$seen", true)
                                    .put("keywords/$answered", true))))
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * The identity to send from: the one matching the account's address, else the first whose
     * domain is not a mail.* subdomain, else the first one.
     */
    private JSONObject pickIdentity(JSONArray list, String address) throws JSONException {
        // An empty list falls through both loops and returns null, which the caller reports as
        // having no sending address.
        int length = list.length();
        ArrayList<JSONObject> all = new ArrayList<>(length);
        for (int i = 0; i < length; i++) all.add(list.getJSONObject(i));

        for (JSONObject identity : all) {
            if (identity.optString("email").equalsIgnoreCase(address)) return identity;
        }
        for (JSONObject identity : all) {
            String email = identity.optString("email");
            // Only the part after the first '@' is tested; an address without '@' is tested whole.
            // For example, an identity at a mail.* domain is passed over in favour of a later one
            // at a plain domain.
            int index = StringsKt.indexOf(email, '@', 0, false);
            if (index != -1) email = email.substring(index + 1, email.length());
            if (!email.startsWith("mail.")) return identity;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /** The one fact worth putting in the notification an action leaves behind. */
    private String reason(Throwable t) {
        // A 401 or 403 means the stored login no longer works. The signed-out message thrown by
        // `account` arrives here as plain text and is used as it is.
        if ((t instanceof HttpError) && (((HttpError) t).getStatus() == 401 || ((HttpError) t).getStatus() == 403)) return "you're signed out on this phone.";
        if (t instanceof IOException) return "no connection.";
        String message = t.getMessage();
        if (message != null) {
            if (StringsKt.isBlank(message)) message = null;
        }
        // A null or blank message falls back to the generic text; any other message gets a full
        // stop appended.
        return message != null ? message + "." : "the server refused it.";
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown unchanged; the
        // `RuntimeException` return type lets callers write `throw sneakyThrow(t)`.
        throw (T) thrown;
    }

    /**
     * Holds no members; the public constructor only delegates to the private one and ignores its
     * marker argument.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
