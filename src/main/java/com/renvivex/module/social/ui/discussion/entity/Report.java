/*
 * Holds one report against a comment, identified by forum, subject and comment ids, with the
 * reporting user's id and a timestamp; every setter returns this for chaining.
 */
package com.renvivex.module.social.ui.discussion.entity;

public class Report {
	/**
	 * Lowercase field names like commentid and userid, not the accessor names, are the keys a
	 * field-based serializer such as Gson uses.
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
	public Report setId(int id) {
		this.id = id;
		return this;
	}
	public int getForumId() {
		return forumid;
	}
	public Report setForumId(int forumId) {
		this.forumid = forumId;
		return this;
	}
	public int getSubjectId() {
		return subjectid;
	}
	public Report setSubjectId(int subjectId) {
		this.subjectid = subjectId;
		return this;
	}
	public int getCommentId() {
		return commentid;
	}
	public Report setCommentId(int commentId) {
		this.commentid = commentId;
		return this;
	}
	public int getUserId() {
		return userid;
	}
	public Report setUserId(int userId) {
		this.userid = userId;
		return this;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public Report setTimestamp(int timestamp) {
		this.timestamp = timestamp;
		return this;
	}
}
