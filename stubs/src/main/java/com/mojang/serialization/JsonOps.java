// Stand-in for DataFixerUpper's JsonOps: the JSON form (Gson elements).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

public class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();
    public static final JsonOps COMPRESSED = new JsonOps();

    protected JsonOps() {
    }

    @Override
    public JsonElement empty() {
        return JsonNull.INSTANCE;
    }
}
