/*
 * Carries one offline pack entry as Serializable data, and toJSON rebuilds the gateway's JSON
 * form. Several keys are renamed on the way out: sync becomes update_strategy, source_Url becomes
 * source_url, h5pkg_Type becomes h5pkg_type, and jsApiPermission becomes jsapi_permission. network
 * and recentVer have setters only, so they leave the object only through toJSON or serialization.
 */
package com.wellebex.servicegmu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One offline pack as the deploy gateway lists it. toJSON gives it back under the list's own keys.
 */
public class OfflinePackBean implements Serializable {
    private String virtualDomain;
    /**
     * A plain boolean that defaults to false, so a bean whose sync was never set writes
     * update_strategy "0".
     */
    private boolean sync;
    private String type;
    private String url;
    private String version;
    private String network;
    private String failbackUrl;
    private String h5AppId;
    private String source_Url;
    private String diffUrl;
    private String recentVer;
    private String h5pkg_Type;
    /**
     * Starts as an empty list, so toJSON writes [] when the permissions were never set. The setter
     * and getter store and return the list itself, so changes made by a caller show up here.
     */
    private List<String> jsApiPermission = new ArrayList<>();

    public String getVirtualDomain() {
        return virtualDomain;
    }

    public void setVirtualDomain(String virtualDomain) {
        this.virtualDomain = virtualDomain;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getFailbackUrl() {
        return failbackUrl;
    }

    public void setFailbackUrl(String failbackUrl) {
        this.failbackUrl = failbackUrl;
    }

    public String getH5AppId() {
        return h5AppId;
    }

    public void setH5AppId(String h5AppId) {
        this.h5AppId = h5AppId;
    }

    public String getSource_Url() {
        return source_Url;
    }

    public void setSource_Url(String source_Url) {
        this.source_Url = source_Url;
    }

    public String getDiffUrl() {
        return diffUrl;
    }

    public void setDiffUrl(String diffUrl) {
        this.diffUrl = diffUrl;
    }

    public void setRecentVer(String recentVer) {
        this.recentVer = recentVer;
    }

    public String getH5pkg_Type() {
        return h5pkg_Type;
    }

    public void setH5pkg_Type(String h5pkg_Type) {
        this.h5pkg_Type = h5pkg_Type;
    }

    public List<String> getJsApiPermission() {
        return jsApiPermission;
    }

    public void setJsApiPermission(List<String> jsApiPermission) {
        this.jsApiPermission = jsApiPermission;
    }

    /**
     * Null string fields are dropped by put, so a pack without a diffUrl has no diffUrl key. On a
     * JSONException the object built so far is returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("virtualDomain", virtualDomain);
            // The boolean is written as the string "1" or "0", not as a JSON boolean.
            json.put("update_strategy", sync ? "1" : "0");
            json.put("type", type);
            json.put("url", url);
            json.put("version", version);
            json.put("network", network);
            json.put("failbackUrl", failbackUrl);
            json.put("h5AppId", h5AppId);
            json.put("source_url", source_Url);
            json.put("diffUrl", diffUrl);
            json.put("recentVer", recentVer);
            json.put("h5pkg_type", h5pkg_Type);
            // The list is wrapped in a JSONArray, so ["a", "b"] comes out as a JSON array of two
            // strings.
            json.put("jsapi_permission", new JSONArray(jsApiPermission));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
