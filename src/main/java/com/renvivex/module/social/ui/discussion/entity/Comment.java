/*
 * Holds one comment of a forum subject together with its replies and stars; every setter returns
 * this so calls can be chained. replies starts null and stars starts as an empty list; the add
 * methods create a list when the field is null, and the remove methods skip a null list.
 */
package com.renvivex.module.social.ui.discussion.entity;

import java.util.ArrayList;
import java.util.List;

public class Comment {
	/**
	 * Field names are all lowercase while the accessors use camel case, so a serializer that works
	 * from field names, such as Gson by default, uses keys like forumid and sendernickname.
	 */
	private int id;
	private int forumid;
	private int subjectid;
	private int senderid;
	private String sendernickname;
	private int sendersex;
    private String senderavatar;
	private int timestamp;
	private String content;
	private int starcount;
	private int replycount;
	private List<Reply> replies;
	private List<Star> stars = new ArrayList<Star>();
	
	public int getId() {
		return id;
	}
	public Comment setId(int id) {
		this.id = id;
		return this;
	}
	public int getForumId() {
		return forumid;
	}
	public Comment setForumId(int forumId) {
		this.forumid = forumId;
		return this;
	}
	public int getSubjectId() {
		return subjectid;
	}
	public Comment setSubjectId(int subjectId) {
		this.subjectid = subjectId;
		return this;
	}
	public int getSenderId() {
		return senderid;
	}
	public Comment setSenderId(int senderId) {
		this.senderid = senderId;
		return this;
	}
	public String getSenderNickName() {
		return sendernickname;
	}
	public Comment setSenderNickName(String senderNickName) {
		this.sendernickname = senderNickName;
		return this;
	}
	public int getSenderSex() {
		return sendersex;
	}
	public Comment setSenderSex(int senderSex) {
		this.sendersex = senderSex;
		return this;
	}
	public String getSenderAvatar() {
		return senderavatar;
	}
	public Comment setSenderAvatar(String senderAvatar) {
		this.senderavatar = senderAvatar;
		return this;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public Comment setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	public String getContent() {
		return content;
	}
	public Comment setContent(String content) {
		this.content = content;
		return this;
	}
	public int getStarCount() {
		return starcount;
	}
	public Comment setStarCount(int starCount) {
		this.starcount = starCount;
		return this;
	}
    public int getReplyCount() {
        return replycount;
    }
    public Comment setReplyCount(int replyCount) {
        this.replycount = replyCount;
        return this;
    }
	
	/**
	 * Returns the live list itself, which is null until a list is set or a reply is added.
	 */
	public List<Reply> getReplies() {
		return replies;
	}
	public Comment setReplies(List<Reply> replies) {
		this.replies = replies;
		return this;
	}
	public Comment addReply(Reply reply){
		if(this.replies==null){
			this.replies = new ArrayList<Reply>();
		}
		this.replies.add(reply);
		return this;
	}
	/**
	 * List.remove matches with equals, and Reply does not override it, so only the same Reply
	 * instance is removed; another Reply with the same id is left in place.
	 */
	public Comment removeReply(Reply reply){
		if(this.replies!=null){
			this.replies.remove(reply);
		}
		return this;
	}
	
	public List<Star> getStars() {
		return stars;
	}
	/**
	 * Passing null is allowed; addStar then starts a new list and removeStar does nothing.
	 */
	public Comment setStars(List<Star> stars) {
		this.stars = stars;
		return this;
	}
	public Comment addStar(Star star){
		if(this.stars==null){
			this.stars = new ArrayList<Star>();
		}
		this.stars.add(star);
		return this;
	}
	public Comment removeStar(Star star){
		if(this.stars!=null){
			this.stars.remove(star);
		}
		return this;
	}
	
}
