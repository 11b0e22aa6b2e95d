/*
 * Carrier for a reply's posted snapshot: the subject and comment ids, then id, nickname, avatar
 * and sex for four parties, then three text fields. Each setter stores its value as given and
 * returns this. Because the field names are read as JSON keys, renaming a field changes what is
 * posted. A field whose setter is never called keeps 0 or null.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * What a new reply carries for the server to pass on (sender, consignee, the one answered before,
 * the comment's author as observer); the field names are the keys of the posted "snapshot" JSON.
 * Setters return this.
 */
public class ReplySnapshot {
    /**
     * Subject and comment that the reply belongs to.
     */
    private int subjectid;
    private int commentid;
    /**
     * Sender block: the user writing this reply.
     */
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    /**
     * Consignee block: the user this reply answers, with the same four kinds of value as the
     * sender.
     */
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    /**
     * Last-consignee block: the same four kinds of value, for the one answered before.
     */
    private int lastconsigneeid;
    private String lastconsigneenickname;
    private String lastconsigneeavatar;
    private int lastconsigneesex;
    /**
     * Observer block: the same four kinds of value, for the comment's author.
     */
    private int observerid;
    private String observernickname;
    private String observeravatar;
    private int observersex;
    /**
     * Two text fields besides content; setters store them as given, null included.
     */
    private String refcontent;
    private String ctxcontent;
    private String content;

    /**
     * Setters return this, so a snapshot is built in one chain, e.g. new
     * ReplySnapshot().setSubjectid(3).setCommentid(8).setContent(text).
     */
    public ReplySnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public ReplySnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public ReplySnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public ReplySnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public ReplySnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public ReplySnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public ReplySnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public ReplySnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public ReplySnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public ReplySnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public ReplySnapshot setLastconsigneeid(int lastconsigneeid) {
        this.lastconsigneeid = lastconsigneeid;
        return this;
    }

    public ReplySnapshot setLastconsigneenickname(String lastconsigneenickname) {
        this.lastconsigneenickname = lastconsigneenickname;
        return this;
    }

    public ReplySnapshot setLastconsigneeavatar(String lastconsigneeavatar) {
        this.lastconsigneeavatar = lastconsigneeavatar;
        return this;
    }

    public ReplySnapshot setLastconsigneesex(int lastconsigneesex) {
        this.lastconsigneesex = lastconsigneesex;
        return this;
    }

    public ReplySnapshot setObserverid(int observerid) {
        this.observerid = observerid;
        return this;
    }

    public ReplySnapshot setObservernickname(String observernickname) {
        this.observernickname = observernickname;
        return this;
    }

    public ReplySnapshot setObserveravatar(String observeravatar) {
        this.observeravatar = observeravatar;
        return this;
    }

    public ReplySnapshot setObserversex(int observersex) {
        this.observersex = observersex;
        return this;
    }

    public ReplySnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }

    public ReplySnapshot setCtxcontent(String ctxcontent) {
        this.ctxcontent = ctxcontent;
        return this;
    }

    public ReplySnapshot setContent(String content) {
        this.content = content;
        return this;
    }
}
