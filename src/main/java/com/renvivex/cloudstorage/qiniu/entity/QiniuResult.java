package com.renvivex.cloudstorage.qiniu.entity;

/**
 * Body of a finished Qiniu upload, e.g. {"name":"user_avatar_7_1500000000000"}. The upload
 * token's returnBody must put the stored key under "name".
 */
public class QiniuResult {

    private String name;

    public String getName() {
        return name;
    }
}
