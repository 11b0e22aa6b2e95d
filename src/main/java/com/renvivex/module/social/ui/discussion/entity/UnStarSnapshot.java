/*
 * Holds the ids, names, avatars and sex values of both parties to an un-star, plus the quoted
 * text, as plain fields with chained setters, so a caller can fill one in a single expression and
 * hand it on for serialisation. Nothing is read back in this class. A field left unset keeps the
 * Java default: 0 for the ids and sex values, null for the strings.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * What an un-star carries for the server to pass on; the field names are the keys of the posted
 * "snapshot" JSON. Setters return this.
 */
public class UnStarSnapshot {
    private int commentid;
    private int subjectid;
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    private int consigneeid;
    private String consigneenickname;
    private String consigneeavatar;
    private int consigneesex;
    private String refcontent;

    /**
     * Each setter stores its argument and returns this, so calls chain, e.g. new
     * UnStarSnapshot().setCommentid(5).setSubjectid(2).
     */
    public UnStarSnapshot setCommentid(int commentid) {
        this.commentid = commentid;
        return this;
    }

    public UnStarSnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public UnStarSnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public UnStarSnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public UnStarSnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public UnStarSnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public UnStarSnapshot setConsigneeid(int consigneeid) {
        this.consigneeid = consigneeid;
        return this;
    }

    public UnStarSnapshot setConsigneenickname(String consigneenickname) {
        this.consigneenickname = consigneenickname;
        return this;
    }

    public UnStarSnapshot setConsigneeavatar(String consigneeavatar) {
        this.consigneeavatar = consigneeavatar;
        return this;
    }

    public UnStarSnapshot setConsigneesex(int consigneesex) {
        this.consigneesex = consigneesex;
        return this;
    }

    public UnStarSnapshot setRefcontent(String refcontent) {
        this.refcontent = refcontent;
        return this;
    }
}
