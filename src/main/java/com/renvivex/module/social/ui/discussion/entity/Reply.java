/*
 * Holds one reply to a comment: the forum, subject and comment ids that locate it, the sender's
 * and the consignee's id, nickname, sex and avatar, a timestamp and the text. Each setter assigns
 * one field and returns this for chaining, and no value is validated.
 */
package com.renvivex.module.social.ui.discussion.entity;

/**
 * Reply keeps Object's equals and hashCode, so two replies with equal fields still count as
 * different list entries and map keys.
 */
public class Reply {
	/**
	 * As in Comment, lowercase field names such as commentid and consigneenickname, not the
	 * camel-case accessor names, are the keys a field-based serializer like Gson uses.
	 */
	private int id;
	private int forumid;
	private int subjectid;
	private int commentid;
	private int senderid;
	private String sendernickname;
	private int sendersex;
    private String senderavatar;
    /**
     * The consignee fields mirror the sender fields one for one; ReplyAddActivity posts its
     * consigneeId as the form field consigneeid.
     */
    private int consigneeid;
    private String consigneenickname;
    private int consigneesex;
    private String consigneeavatar;
	private int timestamp;
	private String content;
	
	public int getId() {
		return id;
	}
	public Reply setId(int id) {
		this.id = id;
		return this;
	}
	public int getForumId() {
		return forumid;
	}
	public Reply setForumId(int forumId) {
		this.forumid = forumId;
		return this;
	}
	public int getSubjectId() {
		return subjectid;
	}
	public Reply setSubjectId(int subjectId) {
		this.subjectid = subjectId;
		return this;
	}
	public int getCommentId() {
		return commentid;
	}
	public Reply setCommentId(int commentId) {
		this.commentid = commentId;
		return this;
	}
	public int getSenderId() {
		return senderid;
	}
	public Reply setSenderId(int senderId) {
		this.senderid = senderId;
		return this;
	}
	public String getSenderNickName() {
		return sendernickname;
	}
	public Reply setSenderNickName(String senderNickName) {
		this.sendernickname = senderNickName;
		return this;
	}
	public int getSenderSex() {
		return sendersex;
	}
	public Reply setSenderSex(int senderSex) {
		this.sendersex = senderSex;
		return this;
	}
	public String getSenderAvatar() {
		return senderavatar;
	}
	public Reply setSenderAvatar(String senderAvatar) {
		this.senderavatar = senderAvatar;
		return this;
	}
	public int getConsigneeId() {
		return consigneeid;
	}
	public Reply setConsigneeId(int consigneeId) {
		this.consigneeid = consigneeId;
		return this;
	}
    public String getConsigneeNickName() {
        return consigneenickname;
    }
    public Reply setConsigneeNickName(String consigneeNickName) {
        this.consigneenickname = consigneeNickName;
        return this;
    }
    public int getConsigneeSex() {
        return consigneesex;
    }
    public Reply setConsigneeSex(int consigneeSex) {
        this.consigneesex = consigneeSex;
        return this;
    }
    public String getConsigneeAvatar() {
        return consigneeavatar;
    }
    public Reply setConsigneeAvatar(String consigneeAvatar) {
        this.consigneeavatar = consigneeAvatar;
        return this;
    }
	public int getTimestamp() {
		return timestamp;
	}
	public Reply setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	public String getContent() {
		return content;
	}
	public Reply setContent(String content) {
		this.content = content;
		return this;
	}
}
