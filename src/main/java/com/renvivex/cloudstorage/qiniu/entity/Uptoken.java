package com.renvivex.cloudstorage.qiniu.entity;

/**
 * The server's answer to an upload token request: {"uptoken":"..."}.
 */
public class Uptoken {

    private String uptoken;

    public String getUptoken() {
        return uptoken;
    }
}
