/*
 * Holds the QQ and WeChat key pairs as four strings. Each setter stores its argument and returns
 * this, e.g. new ShareConfig().setQqAK(a).setQqSK(b).
 */
package com.renvivex.share;

/**
 * App keys and secrets of the share platforms.
 */
public class ShareConfig {

    private String qqAK;
    private String qqSK;
    private String wechatAK;
    private String wechatSK;

    public ShareConfig setQqAK(String qqAK) {
        this.qqAK = qqAK;
        return this;
    }

    public ShareConfig setQqSK(String qqSK) {
        this.qqSK = qqSK;
        return this;
    }

    public ShareConfig setWechatAK(String wechatAK) {
        this.wechatAK = wechatAK;
        return this;
    }

    public ShareConfig setWechatSK(String wechatSK) {
        this.wechatSK = wechatSK;
        return this;
    }
}
