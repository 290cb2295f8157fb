/*
 * Holds one server's connection and key settings, built from a JSON object by fromJson. fromJson
 * fills each field by its key.
 */
package org.telegram.thecat;

import org.json.JSONObject;

/** One server an account can be registered on. */
public class TheCatServer {

    public String id;
    public String name;
    public String description;
    public String host;
    public int port;
    public boolean isOfficial;
    public boolean multiDc;
    public int mainDcId;
    public String rsaPublicKey;
    public long rsaKeyFingerprint;
    public String logoPath;

    public static TheCatServer fromJson(JSONObject json) {
        TheCatServer server = new TheCatServer();
        // Missing keys leave strings null, numbers 0 and flags false, so callers must handle a
        // partly empty server.
        server.id = json.optString("id", null);
        server.name = json.optString("name", null);
        server.description = json.optString("description", null);
        server.host = json.optString("host", null);
        server.port = json.optInt("port", 0);
        server.isOfficial = json.optBoolean("isOfficial", false);
        server.multiDc = json.optBoolean("multiDc", false);
        server.mainDcId = json.optInt("mainDcId", 0);
        server.rsaPublicKey = json.optString("rsaPublicKey", null);
        server.rsaKeyFingerprint = json.optLong("rsaKeyFingerprint", 0);
        server.logoPath = json.optString("logoPath", null);
        return server;
    }
}
