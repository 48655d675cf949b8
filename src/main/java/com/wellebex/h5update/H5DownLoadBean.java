/*
 * Holds one download address in realUrl, with no checks.
 */
package com.wellebex.h5update;

/**
 * One file to download.
 */
public class H5DownLoadBean {
    private String realUrl;

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }
}
