/*
 * Carries one config pack entry, and toJSON writes it back under the field names as keys. network
 * and confLifeTimeSwitch have setters but no getters, so they leave the object only through
 * toJSON.
 */
package com.wellebex.servicegmu;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One config pack as the config gateway lists it: confLifeTimeSwitch 1 marks an aging pack, live
 * between startTime and endTime (epoch milliseconds); updateStrategy 1, 2 or 3 says how to prompt.
 */
public class ConfigPackBean {
    private String url;
    private String gmuConfVersion;
    private String network;
    private int updateStrategy;
    private int confLifeTimeSwitch;
    /**
     * startTime and endTime are kept as strings, and nothing here parses them as numbers.
     */
    private String startTime;
    private String endTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGmuConfVersion() {
        return gmuConfVersion;
    }

    public void setGmuConfVersion(String gmuConfVersion) {
        this.gmuConfVersion = gmuConfVersion;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public int getUpdateStrategy() {
        return updateStrategy;
    }

    public void setUpdateStrategy(int updateStrategy) {
        this.updateStrategy = updateStrategy;
    }

    public void setConfLifeTimeSwitch(int confLifeTimeSwitch) {
        this.confLifeTimeSwitch = confLifeTimeSwitch;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * org.json's put with a null value removes the key, so a missing url, version, network or time
     * simply drops out of the output. The JSONException that put declares is caught and printed,
     * and the object built so far is still returned.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("gmuConfVersion", gmuConfVersion);
            json.put("network", network);
            json.put("updateStrategy", updateStrategy);
            json.put("confLifeTimeSwitch", confLifeTimeSwitch);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
