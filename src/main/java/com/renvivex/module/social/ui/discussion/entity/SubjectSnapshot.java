package com.renvivex.module.social.ui.discussion.entity;

/**
 * What the app tells about a subject; merged over the comment, reply and star snapshots the
 * screens post. An app may subclass it to add fields: the runtime class is what gets serialised.
 */
public class SubjectSnapshot {
    private String subjecttitle;

    public SubjectSnapshot setSubjecttitle(String subjecttitle) {
        this.subjecttitle = subjecttitle;
        return this;
    }
}
