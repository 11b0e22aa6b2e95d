package com.renvivex.module.social.ui.discussion.entity;

/**
 * What a new comment carries for the server to pass on; the field names are the keys of the posted
 * "snapshot" JSON. Setters return this.
 */
public class CommentSnapshot {
    private int senderid;
    private String sendernickname;
    private String senderavatar;
    private int sendersex;
    private int subjectid;
    private String content;

    public CommentSnapshot setSenderid(int senderid) {
        this.senderid = senderid;
        return this;
    }

    public CommentSnapshot setSendernickname(String sendernickname) {
        this.sendernickname = sendernickname;
        return this;
    }

    public CommentSnapshot setSenderavatar(String senderavatar) {
        this.senderavatar = senderavatar;
        return this;
    }

    public CommentSnapshot setSendersex(int sendersex) {
        this.sendersex = sendersex;
        return this;
    }

    public CommentSnapshot setSubjectid(int subjectid) {
        this.subjectid = subjectid;
        return this;
    }

    public CommentSnapshot setContent(String content) {
        this.content = content;
        return this;
    }
}
