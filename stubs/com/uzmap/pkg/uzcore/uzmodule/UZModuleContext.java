// Stand-in for the HTML5 host's module context (the host program is not available).
// Carries the JSON object a page passed to api.accessNative({name, extra}).
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject json;

    public UZModuleContext(JSONObject json) {
        this.json = json == null ? new JSONObject() : json;
    }

    public String optString(String name) {
        return json.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return json.optJSONObject(name);
    }
}
