// Stand-in for the Tauri Android runtime's JSArray.
package app.tauri.plugin;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
