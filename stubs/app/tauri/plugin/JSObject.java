// Stand-in for the Tauri Android runtime's JSObject: a JSONObject whose puts throw no checked exception.
package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
