package com.garvefen.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;

/**
 * A JMAP method response's payload, located by call id, not by position.
 * An error reply or a missing response is reported through the error path.
 */
public final class JmapKt {
    /**
     * The payload of the response (`[methodName, payload, callId]`) to the
     * call that sent `callId`, or null after reporting the error: the
     * error's `type` for an `error` reply, otherwise "no response".
     */
    public static JSONObject result(final JSONArray responses, final String callId) throws JSONException {
        for (int i = 0; i < responses.length(); i++) {
            final JSONArray response = responses.getJSONArray(i);
            // The first entry whose id matches is used; later entries with the same id are
            // ignored. A malformed entry throws JSONException.
            if (!Intrinsics.areEqual(response.getString(2), callId)) continue;
            if (Intrinsics.areEqual(response.getString(0), "error")) {
                // An error reply without a type is reported as "error".
                Intrinsics.throwIllegalState(response.getJSONObject(1).optString("type", "error"));
                return null;
            }
            return response.getJSONObject(1);
        }
        // Also reached for an empty responses array.
        Intrinsics.throwIllegalState("no response " + callId);
        return null;
    }
}
