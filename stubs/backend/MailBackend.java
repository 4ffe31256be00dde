// Stand-in for the mail provider's back end: its JMAP API and its push relay under /push-api, in memory on loopback.
package backend;

import com.google.firebase.messaging.FirebaseMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mail provider's server: accounts, their mail, the JMAP API the app calls, and the push relay
 * that sends data messages through FirebaseMessaging. Everything is kept in memory and guarded by
 * this object's lock.
 */
public final class MailBackend {
    private static final String MAIL = "urn:ietf:params:jmap:mail";
    private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");
    private static final Pattern DEVICE_ROUTE =
            Pattern.compile("(GET|POST|DELETE) /push-api/v1/devices/([^/]+)(/verification|/test)?");
    private static final String[] EMAIL_PROPERTIES = {"mailboxIds", "keywords", "from", "to", "cc", "replyTo",
            "subject", "preview", "messageId", "inReplyTo", "references", "receivedAt"};

    private static final class Account {
        final String address, name, id;
        String auth;
        final Map<String, JSONObject> mailboxes = new LinkedHashMap<>(), identities = new LinkedHashMap<>(),
                emails = new LinkedHashMap<>();
        final List<JSONObject> submissions = new ArrayList<>();

        Account(String address, String name, String id) {
            this.address = address;
            this.name = name;
            this.id = id;
        }
    }

    private static final class Device {
        final String id, address, installId, code;
        String token;
        Long lastPush;

        Device(String id, String address, String installId, String code) {
            this.id = id;
            this.address = address;
            this.installId = installId;
            this.code = code;
        }
    }

    /** An HTTP error answer: the status and the body's "error". */
    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A JMAP method-level error; the message is its type. */
    private static final class MethodError extends RuntimeException {
        MethodError(String type) {
            super(type);
        }
    }

    private interface Work<T> {
        T run() throws JSONException;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private HttpServer server;
    private long lastId;
    private int failing;

    public static MailBackend start() throws IOException {
        MailBackend backend = new MailBackend();
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    /** The base URL, the "server" value the app stores. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the provider's side ----

    /** Makes the account with Inbox, Drafts and Sent and one identity; returns its Authorization value. */
    public String createAccount(String address, String name) {
        return locked(() -> {
            if (accounts.containsKey(address)) throw new IllegalArgumentException("account exists: " + address);
            Account a = new Account(address, name, nextId("A"));
            for (String[] box : new String[][]{{"Inbox", "inbox"}, {"Drafts", "drafts"}, {"Sent", "sent"}}) {
                String id = nextId("B");
                a.mailboxes.put(id, new JSONObject().put("id", id).put("name", box[0]).put("role", box[1]));
            }
            accounts.put(address, a);
            addIdentity(address, name, address);
            byte[] secret = new byte[24];
            random.nextBytes(secret);
            return a.auth = "Bearer " + HexFormat.of().formatHex(secret);
        });
    }

    /** The account's Authorization value stops working. */
    public void revoke(String address) {
        locked(() -> account(address).auth = null);
    }

    public String addIdentity(String address, String name, String email) {
        return locked(() -> {
            String id = nextId("I");
            account(address).identities.put(id, new JSONObject().put("id", id).put("name", name).put("email", email));
            return id;
        });
    }

    /** The id of the account's mailbox with that role, or null. */
    public String mailboxId(String address, String role) {
        return locked(() -> {
            for (JSONObject box : account(address).mailboxes.values()) {
                if (role.equals(box.optString("role"))) return box.getString("id");
            }
            return null;
        });
    }

    /** Removes the mailbox with that role; emails in it are taken out of it. */
    public void removeMailbox(String address, String role) {
        locked(() -> {
            Account a = account(address);
            String id = mailboxId(address, role);
            a.mailboxes.remove(id);
            for (JSONObject email : a.emails.values()) email.getJSONObject("mailboxIds").remove(id);
            return null;
        });
    }

    public String deliver(String address, String fromName, String fromEmail, String subject, String text) {
        return deliver(address, fromName, fromEmail, subject, text, null);
    }

    /**
     * New unseen mail into the Inbox, then a "mail" push to the account's devices; returns the email
     * id. {@code extra} (may be null) sets or overrides properties, e.g. replyTo, references, receivedAt.
     */
    public String deliver(String address, String fromName, String fromEmail, String subject, String text,
                          JSONObject extra) {
        return locked(() -> {
            Account a = account(address);
            String inbox = mailboxId(address, "inbox");
            if (inbox == null) throw new IllegalStateException("no inbox for " + address);
            JSONObject email = new JSONObject()
                    .put("mailboxIds", new JSONObject().put(inbox, true))
                    .put("from", new JSONArray().put(new JSONObject().put("name", fromName).put("email", fromEmail)))
                    .put("to", new JSONArray().put(new JSONObject().put("name", a.name).put("email", address)))
                    .put("subject", subject)
                    .put("bodyValues", new JSONObject().put("1", new JSONObject().put("value", text)));
            if (extra != null) for (String key : keys(extra)) email.put(key, extra.get(key));
            String id = addEmail(a, email);
            for (Device device : devices.values()) if (device.address.equals(address)) push(device, "mail");
            return id;
        });
    }

    /** A copy of the stored email, or null when there is none. */
    public JSONObject email(String address, String id) {
        return locked(() -> {
            JSONObject email = account(address).emails.get(id);
            return email == null ? null : new JSONObject(email.toString());
        });
    }

    /** Copies of the emails in the account's mailbox with that role, oldest first. */
    public List<JSONObject> emails(String address, String role) {
        return locked(() -> {
            String box = mailboxId(address, role);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject email : account(address).emails.values()) {
                if (email.getJSONObject("mailboxIds").has(box)) found.add(new JSONObject(email.toString()));
            }
            return found;
        });
    }

    /** Copies of the submissions made: id, identityId, emailId, envelope {mailFrom, rcptTo}, sendAt. */
    public List<JSONObject> submissions(String address) {
        return locked(() -> {
            List<JSONObject> copies = new ArrayList<>();
            for (JSONObject s : account(address).submissions) copies.add(new JSONObject(s.toString()));
            return copies;
        });
    }

    public boolean destroy(String address, String id) {
        return locked(() -> account(address).emails.remove(id) != null);
    }

    /** Every route answers this status with {"error": ...}; 0 ends the outage. */
    public void fail(int status) {
        locked(() -> failing = status);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            answer = locked(() -> {
                if (failing != 0) throw new Failure(failing, "the server is unavailable");
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                Account account = null;
                for (Account a : accounts.values()) if (a.auth != null && a.auth.equals(auth)) account = a;
                if (account == null) throw new Failure(401, "not signed in");
                return route(account, exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                        body.isEmpty() ? new JSONObject() : new JSONObject(body));
            });
        } catch (Failure f) {
            status = f.status;
            answer = error(f.getMessage());
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = error(String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            answer = error(e.toString());
        }
        byte[] out = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(out == null ? 204 : status, out == null ? -1 : out.length);
        if (out != null) try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
        exchange.close();
    }

    private JSONObject route(Account a, String request, JSONObject body) throws JSONException {
        if (request.equals("GET /jmap/session")) return session(a);
        if (request.equals("POST /jmap/api")) return api(a, body);
        if (request.equals("POST /push-api/v1/devices")) return register(a, body);
        Matcher m = DEVICE_ROUTE.matcher(request);
        if (!m.matches()) throw new Failure(404, "not found");
        String route = m.group(1) + (m.group(3) == null ? "" : m.group(3));
        Device device = devices.get(m.group(2));
        if (device != null && !device.address.equals(a.address)) device = null;
        if (route.equals("GET")) {
            return new JSONObject().put("registered", device != null)
                    .put("lastPush", device == null || device.lastPush == null ? JSONObject.NULL : device.lastPush);
        }
        if (!List.of("DELETE", "GET/verification", "POST/test").contains(route)) throw new Failure(404, "not found");
        if (device == null) throw new Failure(404, "unknown device");
        switch (route) {
            case "DELETE":
                devices.remove(device.id);
                return null;
            case "GET/verification":
                return new JSONObject().put("code", device.code);
            default:
                push(device, "test");
                return new JSONObject().put("sent", true);
        }
    }

    // ---- relay ----

    private JSONObject register(Account a, JSONObject body) throws JSONException {
        String installId = body.getString("installId"), token = body.getString("token");
        if (installId.isEmpty() || token.isEmpty()) throw new Failure(400, "installId and token are required");
        Device device = null;
        for (Device d : devices.values()) if (d.address.equals(a.address) && d.installId.equals(installId)) device = d;
        if (device == null) {
            device = new Device(nextId("D"), a.address, installId, String.format("%06d", random.nextInt(1_000_000)));
            devices.put(device.id, device);
        }
        device.token = token;
        return new JSONObject().put("deviceId", device.id).put("url", url() + "/push-api/v1/devices/" + device.id);
    }

    private void push(Device device, String type) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("account", device.address);
        FirebaseMessaging.send(device.token, data);
        device.lastPush = System.currentTimeMillis() / 1000;
    }

    // ---- JMAP ----

    private JSONObject session(Account a) throws JSONException {
        JSONObject capabilities = new JSONObject().put("urn:ietf:params:jmap:core", new JSONObject())
                .put(MAIL, new JSONObject()).put("urn:ietf:params:jmap:submission", new JSONObject());
        // Unlike a JMAP session, which also carries downloadUrl, uploadUrl, eventSourceUrl and
        // state, this stub's session gives only capabilities, username, apiUrl, primaryAccounts
        // and accounts, so a client cannot upload, download or open an event stream against it.
        return new JSONObject().put("capabilities", capabilities).put("username", a.address)
                .put("apiUrl", url() + "/jmap/api")
                .put("primaryAccounts", new JSONObject().put(MAIL, a.id).put("urn:ietf:params:jmap:submission", a.id))
                .put("accounts", new JSONObject().put(a.id, new JSONObject().put("name", a.address)
                        .put("isPersonal", true).put("isReadOnly", false).put("accountCapabilities", capabilities)));
    }

    private JSONObject api(Account a, JSONObject body) throws JSONException {
        // The request's "using" list is never read: a JMAP server rejects a request that names a
        // capability it lacks, while this stub runs every call regardless. The reply also has no
        // sessionState beside methodResponses.
        JSONArray calls = body.getJSONArray("methodCalls"), out = new JSONArray();
        Map<String, String> created = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String name = call.getString(0), callId = call.getString(2);
            JSONObject result;
            try {
                result = method(a, name, resolve(call.getJSONObject(1), out), created, out, callId);
            } catch (MethodError e) {
                name = "error";
                result = new JSONObject().put("type", e.getMessage());
            } catch (JSONException | IllegalArgumentException | DateTimeException e) {
                name = "error";
                result = new JSONObject().put("type", "invalidArguments").put("description", String.valueOf(e.getMessage()));
            }
            if (result != null) out.put(new JSONArray().put(name).put(result).put(callId));
        }
        return new JSONObject().put("methodResponses", out);
    }

    /** Replaces each "#name" back-reference argument with the value at its path in an earlier result. */
    private static JSONObject resolve(JSONObject args, JSONArray out) throws JSONException {
        for (String key : keys(args)) {
            if (!key.startsWith("#")) continue;
            JSONObject ref = args.getJSONObject(key);
            Object value = null;
            for (int i = 0; i < out.length() && value == null; i++) {
                JSONArray response = out.getJSONArray(i);
                if (!response.getString(2).equals(ref.getString("resultOf"))
                        || !response.getString(0).equals(ref.getString("name"))) continue;
                value = response.getJSONObject(1);
                // The path is split on "/" with no unescaping of "~1" or "~0" and no "*" wildcard.
                // A JMAP server maps "*" over an array, whereas here Integer.parseInt throws on
                // it, and the call ends as invalidArguments.
                for (String part : ref.getString("path").substring(1).split("/")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(part)
                            : value instanceof JSONArray ? ((JSONArray) value).opt(Integer.parseInt(part)) : null;
                }
            }
            if (value == null) throw new MethodError("invalidResultReference");
            args.remove(key);
            args.put(key.substring(1), value);
        }
        return args;
    }

    /** One method's result (with accountId), or null when it has added its responses to {@code out} itself. */
    private JSONObject method(Account a, String name, JSONObject args, Map<String, String> created, JSONArray out,
                              String callId) throws JSONException {
        if (!a.id.equals(args.optString("accountId", a.id))) throw new MethodError("accountNotFound");
        switch (name) {
            case "Mailbox/query": {
                // Only the role condition of the filter is honoured, and sort, position and limit
                // are ignored. JMAP's Mailbox/query also filters on parentId, name, hasAnyRole and
                // isSubscribed; this stub silently drops those conditions and returns every
                // mailbox.
                JSONObject filter = args.optJSONObject("filter");
                String role = filter == null ? null : filter.optString("role", null);
                JSONArray ids = new JSONArray();
                for (JSONObject box : a.mailboxes.values()) {
                    if (role == null || role.equals(box.optString("role"))) ids.put(box.getString("id"));
                }
                return new JSONObject().put("accountId", a.id).put("ids", ids).put("position", 0);
            }
            case "Mailbox/get": {
                Map<String, JSONObject> views = new LinkedHashMap<>();
                for (JSONObject box : a.mailboxes.values()) {
                    int total = 0, unread = 0;
                    for (JSONObject email : a.emails.values()) {
                        if (!email.getJSONObject("mailboxIds").has(box.getString("id"))) continue;
                        total++;
                        if (!email.getJSONObject("keywords").has("$seen")) unread++;
                    }
                    views.put(box.getString("id"), new JSONObject(box.toString())
                            .put("totalEmails", total).put("unreadEmails", unread));
                }
                return get(a, args, views);
            }
            case "Email/query":
                return emailQuery(a, args);
            case "Email/get":
                // Email/get hands back the stored object, or the asked properties of it, and
                // ignores bodyProperties, fetchTextBodyValues, fetchHTMLBodyValues,
                // fetchAllBodyValues and maxBodyValueBytes. A JMAP server would use these to shape
                // bodyValues; here the value is the stored one, with no isTruncated or
                // isEncodingProblem flags.
                return get(a, args, a.emails);
            case "Identity/get":
                return get(a, args, a.identities);
            case "Email/set":
                return emailSet(a, args, created);
            case "EmailSubmission/set":
                submissionSet(a, args, created, out, callId);
                return null;
            default:
                throw new MethodError("unknownMethod");
        }
    }

    /** A /get result: the objects with the asked ids (all when ids is null), cut to the asked properties. */
    private static JSONObject get(Account a, JSONObject args, Map<String, JSONObject> store) throws JSONException {
        // The /get result has no state, which a JMAP /get response includes. With properties
        // given, a missing property comes back as null rather than as an invalidArguments error
        // for an unknown property name.
        JSONArray ids = args.optJSONArray("ids"), properties = args.optJSONArray("properties");
        JSONArray list = new JSONArray(), notFound = new JSONArray();
        for (String id : ids == null ? new ArrayList<>(store.keySet()) : strings(ids)) {
            JSONObject found = store.get(id);
            if (found == null) {
                notFound.put(id);
                continue;
            }
            if (properties != null) {
                JSONObject cut = new JSONObject().put("id", id);
                for (String p : strings(properties)) cut.put(p, found.has(p) ? found.get(p) : JSONObject.NULL);
                found = cut;
            }
            list.put(found);
        }
        return new JSONObject().put("accountId", a.id).put("list", list).put("notFound", notFound);
    }

    private static JSONObject emailQuery(Account a, JSONObject args) throws JSONException {
        JSONObject filter = args.optJSONObject("filter");
        if (filter == null) filter = new JSONObject();
        for (String key : keys(filter)) {
            // Only inMailbox, notKeyword and after are accepted, and a FilterOperator (an
            // "operator" with "conditions") fails as unsupportedFilter. JMAP's Email/query also
            // supports conditions such as before, hasKeyword, text and from, which this stub
            // rejects.
            if (!List.of("inMailbox", "notKeyword", "after").contains(key)) throw new MethodError("unsupportedFilter");
        }
        String box = filter.optString("inMailbox", null), notKeyword = filter.optString("notKeyword", null);
        Instant after = filter.has("after") ? Instant.parse(filter.getString("after")) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject email : a.emails.values()) {
            if ((box == null || email.getJSONObject("mailboxIds").has(box))
                    && (notKeyword == null || !email.getJSONObject("keywords").has(notKeyword))
                    && (after == null || Instant.parse(email.getString("receivedAt")).isAfter(after))) {
                found.add(0, email); // newest delivered first among equal receivedAt
            }
        }
        // The order is always newest receivedAt first: any "sort" argument is ignored, as are
        // position, anchor and collapseThreads. The total is always returned, while a JMAP server
        // sends it only when calculateTotal is true.
        found.sort(Comparator.comparing((JSONObject email) -> Instant.parse(email.optString("receivedAt"))).reversed());
        JSONArray ids = new JSONArray();
        int limit = args.optInt("limit", Integer.MAX_VALUE);
        for (JSONObject email : found.subList(0, Math.min(limit, found.size()))) ids.put(email.getString("id"));
        return new JSONObject().put("accountId", a.id).put("ids", ids).put("position", 0).put("total", found.size());
    }

    private JSONObject emailSet(Account a, JSONObject args, Map<String, String> created) throws JSONException {
        JSONObject made = new JSONObject(), notMade = new JSONObject(), updated = new JSONObject(),
                notUpdated = new JSONObject(), notDestroyed = new JSONObject();
        JSONArray destroyed = new JSONArray();
        JSONObject create = args.optJSONObject("create"), update = args.optJSONObject("update");
        if (create != null) for (String cid : keys(create)) {
            JSONObject email = new JSONObject(create.getJSONObject(cid).toString());
            String problem = invalid(a, email);
            if (problem != null) {
                notMade.put(cid, setError("invalidProperties", problem));
                continue;
            }
            String id = addEmail(a, email);
            created.put(cid, id);
            made.put(cid, new JSONObject().put("id", id));
        }
        if (update != null) for (String key : keys(update)) {
            String id = key.startsWith("#") ? created.get(key.substring(1)) : key;
            JSONObject email = id == null ? null : a.emails.get(id);
            if (email == null) {
                notUpdated.put(key, setError("notFound", "no email " + key));
                continue;
            }
            JSONObject patched = new JSONObject(email.toString()), patch = update.getJSONObject(key);
            String problem = null;
            for (String path : keys(patch)) {
                String[] parts = path.split("/", 2);
                Object value = patch.get(path);
                if (!parts[0].equals("keywords") && !parts[0].equals("mailboxIds")) {
                    problem = parts[0] + " cannot be changed";
                } else if (parts.length == 1) {
                    patched.put(path, value);
                } else if (!(patched.opt(parts[0]) instanceof JSONObject)) {
                    problem = parts[0] + " is not an object";
                } else {
                    String member = parts[1].replace("~1", "/").replace("~0", "~");
                    if (value == JSONObject.NULL) patched.getJSONObject(parts[0]).remove(member);
                    else patched.getJSONObject(parts[0]).put(member, value);
                }
            }
            if (problem == null) problem = invalid(a, patched);
            if (problem != null) {
                notUpdated.put(key, setError("invalidProperties", problem));
                continue;
            }
            a.emails.put(id, patched);
            updated.put(id, JSONObject.NULL);
        }
        JSONArray destroy = args.optJSONArray("destroy");
        if (destroy != null) for (String id : strings(destroy)) {
            if (a.emails.remove(id) != null) destroyed.put(id);
            else notDestroyed.put(id, setError("notFound", "no email " + id));
        }
        // The Email/set result has no oldState or newState, and ifInState is never checked, so a
        // JMAP client's state-based conflict detection gets nothing from this stub.
        JSONObject result = new JSONObject().put("accountId", a.id);
        putIfAny(result, "created", made);
        putIfAny(result, "notCreated", notMade);
        putIfAny(result, "updated", updated);
        putIfAny(result, "notUpdated", notUpdated);
        if (destroyed.length() > 0) result.put("destroyed", destroyed);
        putIfAny(result, "notDestroyed", notDestroyed);
        return result;
    }

    /**
     * Sends each created submission's email to its "to", "cc" and "bcc" addresses, then applies
     * onSuccessUpdateEmail; adds the EmailSubmission/set response and, after it, the implicit Email/set one.
     */
    private void submissionSet(Account a, JSONObject args, Map<String, String> created, JSONArray out,
                               String callId) throws JSONException {
        JSONObject made = new JSONObject(), notMade = new JSONObject(), sentEmail = new JSONObject();
        // Only "create" is handled: update, destroy, ifInState and onSuccessDestroyEmail in the
        // EmailSubmission/set arguments are ignored. The response has no oldState or newState.
        JSONObject create = args.optJSONObject("create");
        if (create != null) for (String cid : keys(create)) {
            // A submission's own "envelope" is never read; the envelope is always built from the
            // identity's email and the email's to, cc and bcc. A JMAP server uses a client-given
            // envelope and derives one only when it is null. Nothing is delivered to any recipient
            // account, even one on this server.
            JSONObject submission = create.getJSONObject(cid);
            String emailId = submission.optString("emailId");
            if (emailId.startsWith("#")) emailId = created.get(emailId.substring(1));
            JSONObject identity = a.identities.get(submission.optString("identityId"));
            JSONObject email = emailId == null ? null : a.emails.get(emailId);
            if (identity == null || email == null) {
                notMade.put(cid, setError("invalidProperties", identity == null ? "unknown identity" : "unknown email"));
                continue;
            }
            JSONArray recipients = new JSONArray();
            String problem = null;
            for (String field : new String[]{"to", "cc", "bcc"}) {
                JSONArray list = email.optJSONArray(field);
                for (int i = 0; list != null && i < list.length(); i++) {
                    String address = list.getJSONObject(i).optString("email");
                    if (!ADDRESS.matcher(address).matches()) problem = "invalid recipient address \"" + address + "\"";
                    recipients.put(new JSONObject().put("email", address));
                }
            }
            if (recipients.length() == 0) problem = "no recipients";
            if (problem != null) {
                notMade.put(cid, setError("invalidRecipients", problem));
                continue;
            }
            String id = nextId("S");
            a.submissions.add(new JSONObject().put("id", id).put("identityId", identity.getString("id"))
                    .put("emailId", emailId).put("sendAt", now()).put("undoStatus", "final")
                    .put("envelope", new JSONObject().put("mailFrom", new JSONObject().put("email", identity.getString("email")))
                            .put("rcptTo", recipients)));
            created.put(cid, id);
            made.put(cid, new JSONObject().put("id", id));
            sentEmail.put("#" + cid, emailId).put(id, emailId);
        }
        JSONObject result = new JSONObject().put("accountId", a.id);
        putIfAny(result, "created", made);
        putIfAny(result, "notCreated", notMade);
        out.put(new JSONArray().put("EmailSubmission/set").put(result).put(callId));
        JSONObject onSuccess = args.optJSONObject("onSuccessUpdateEmail"), update = new JSONObject();
        if (onSuccess != null) for (String key : keys(onSuccess)) {
            if (sentEmail.has(key)) update.put(sentEmail.getString(key), onSuccess.getJSONObject(key));
        }
        if (update.length() > 0) {
            out.put(new JSONArray().put("Email/set").put(emailSet(a, new JSONObject().put("update", update), created)).put(callId));
        }
    }

    // ---- store helpers ----

    /** Why the email cannot be stored as it is, or null. */
    private static String invalid(Account a, JSONObject email) {
        JSONObject boxes = email.optJSONObject("mailboxIds");
        if (boxes == null || boxes.length() == 0) return "an email must be in at least one mailbox";
        for (String box : keys(boxes)) if (!a.mailboxes.containsKey(box)) return "no mailbox with id " + box;
        if (email.has("keywords") && !(email.opt("keywords") instanceof JSONObject)) return "keywords must be an object";
        return null;
    }

    /** Stores a new email, filling id, keywords, receivedAt, messageId and preview; returns the id. */
    private String addEmail(Account a, JSONObject email) throws JSONException {
        String id = nextId("M");
        email.put("id", id);
        if (email.isNull("keywords")) email.put("keywords", new JSONObject());
        if (email.isNull("receivedAt")) email.put("receivedAt", now());
        if (email.isNull("messageId")) {
            String host = a.address.substring(a.address.indexOf('@') + 1);
            email.put("messageId", new JSONArray().put("<" + UUID.randomUUID() + "@" + host + ">"));
        }
        if (email.isNull("preview")) {
            JSONObject values = email.optJSONObject("bodyValues");
            String text = values == null || values.length() == 0 ? ""
                    : values.getJSONObject(keys(values).get(0)).optString("value");
            email.put("preview", text.length() > 256 ? text.substring(0, 256) : text);
        }
        for (String p : EMAIL_PROPERTIES) if (!email.has(p)) email.put(p, JSONObject.NULL);
        a.emails.put(id, email);
        return id;
    }

    private Account account(String address) {
        Account a = accounts.get(address);
        if (a == null) throw new IllegalArgumentException("no account " + address);
        return a;
    }

    private String nextId(String prefix) {
        return prefix + (++lastId);
    }

    private synchronized <T> T locked(Work<T> work) {
        try {
            return work.run();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject setError(String type, String description) throws JSONException {
        return new JSONObject().put("type", type).put("description", description);
    }

    private static void putIfAny(JSONObject result, String key, JSONObject value) throws JSONException {
        if (value.length() > 0) result.put(key, value);
    }

    private static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static List<String> strings(JSONArray array) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) strings.add(array.optString(i));
        return strings;
    }
}
