/*
 * Carrier for a star's posted snapshot: the starred comment and its subject, then id, nickname,
 * avatar and sex for the sender and the consignee, and refcontent. It is built by chaining setters
 * that store each value as given. A field whose setter is never called keeps 0 or null.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * What a star carries for the server to pass on; the field names are the keys of the posted
 * "snapshot" JSON. Setters return this.
 */
public class StarSnapshot {
    /**
     * Comment that receives the star, and its subject.
     */
    private int commentid;
    private int subjectid;
    /**
     * Sender block: the user giving the star.
     */
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    /**
     * Consignee block: the same four kinds of value as the sender.
     */
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    /**
     * Text carried with the star, stored as given.
     */
    private String refcontent;

    public StarSnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public StarSnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public StarSnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public StarSnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public StarSnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public StarSnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public StarSnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public StarSnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public StarSnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public StarSnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public StarSnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }
}
