/*
 * Pairs a service name with an access group; FromJson reads the "service" and "group" fields, and
 * optString turns a missing field into an empty string.
 */
package jp.co.evrevan.framework.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class MFServiceGroup {
    public String service;
    public String accessGroup;

    public MFServiceGroup(String service, String group) {
        this.service = service;
        this.accessGroup = group;
    }

    public static MFServiceGroup FromJson(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);

        String service = obj.optString("service");
        String group = obj.optString("group");

        return new MFServiceGroup(service, group);
    }
}
