/*
 * Reads the server's JMAP session document to learn the API URL and the primary mail account id,
 * then posts batches of method calls to that URL. open must create the instance; call builds each
 * triple with the account id added, and run sends them together and returns the raw
 * methodResponses.
 */
package com.garvefen.push

import org.json.JSONArray
import org.json.JSONObject

/** Client JMAP session + call. */
class Jmap private constructor(private val account: PushAccount, val apiUrl: String, val accountId: String) {

    /** One `[name, args + accountId, callId]` methodCall triple. */
    fun call(name: String, callId: String, args: JSONObject): JSONArray =
        JSONArray().put(name).put(args.put("accountId", accountId)).put(callId)

    /** POST a batch of methodCalls; returns the methodResponses array. */
    fun run(vararg calls: JSONArray): JSONArray {
        val resp = Http.json(
            "POST", apiUrl, account.auth,
            JSONObject()
                .put(
                    "using",
                    JSONArray()
                        .put("urn:ietf:params:jmap:core")
                        .put("urn:ietf:params:jmap:mail")
                        .put("urn:ietf:params:jmap:submission"),
                )
                .put("methodCalls", JSONArray().also { arr -> calls.forEach { arr.put(it) } }),
        )!!
        return resp.getJSONArray("methodResponses")
    }

    companion object {
        fun open(account: PushAccount): Jmap {
            val session = Http.json("GET", "${account.server.trimEnd('/')}/jmap/session", account.auth)!!
            return Jmap(
                account,
                apiUrl = session.getString("apiUrl"),
                accountId = session.getJSONObject("primaryAccounts").getString("urn:ietf:params:jmap:mail"),
            )
        }
    }
}
