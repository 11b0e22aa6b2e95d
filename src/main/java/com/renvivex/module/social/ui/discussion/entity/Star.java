/*
 * Holds one star a user gave a comment, with the same fields and chained setters as Report;
 * Comment keeps these in its stars list.
 */
package com.renvivex.module.social.ui.discussion.entity;

public class Star {
	/**
	 * With no equals override, Comment.removeStar removes only this exact instance, not another
	 * Star with the same id.
	 */
	private int id;
	private int forumid;
	private int subjectid;
	private int commentid;
	private int userid;
	private int timestamp;
	
	public int getId() {
		return id;
	}
	public Star setId(int id) {
		this.id = id;
		return this;
	}
	public int getForumId() {
		return forumid;
	}
	public Star setForumId(int forumId) {
		this.forumid = forumId;
		return this;
	}
	public int getSubjectId() {
		return subjectid;
	}
	public Star setSubjectId(int subjectId) {
		this.subjectid = subjectId;
		return this;
	}
	public int getCommentId() {
		return commentid;
	}
	public Star setCommentId(int commentId) {
		this.commentid = commentId;
		return this;
	}
	public int getUserId() {
		return userid;
	}
	public Star setUserId(int userId) {
		this.userid = userId;
		return this;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public Star setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}
}
