/*
 * Carries the layout and drawable ids the comment detail screen uses: the detail page, each reply
 * row, the two sex icons and the starred and unstarred star. The fields have no setters, so every
 * instance holds the module defaults, and a different look needs a subclass that overrides the
 * getters.
 */
package com.renvivex.module.social.ui.discussion.activity;

import com.renvivex.module.social.ui.discussion.R;

/**
 * Resource ids for the comment detail screen, each defaulting to this module's own layout or
 * drawable. The reply layout must hold R.id.cbs_discussion_list_item_reply_content.
 */
public class DiscussionDetailUISetting {

    private int detailLayout = R.layout.cbs_discussion_detail;
    /**
     * Row layout inflated for each reply in the list.
     */
    private int replyLayout = R.layout.cbs_discussion_list_item_reply;
    private int femaleDrawable = R.drawable.cbs_discussion_sex_female_default;
    private int maleDrawable = R.drawable.cbs_discussion_sex_male_default;
    private int staredDrawable = R.drawable.cbs_discussion_star_stared_default;
    private int unstaredDrawable = R.drawable.cbs_discussion_star_unstared_default;

    public int getDetailLayout() {
        return detailLayout;
    }

    public int getReplyLayout() {
        return replyLayout;
    }

    public int getFemaleDrawable() {
        return femaleDrawable;
    }

    public int getMaleDrawable() {
        return maleDrawable;
    }

    public int getStaredDrawable() {
        return staredDrawable;
    }

    public int getUnstaredDrawable() {
        return unstaredDrawable;
    }
}
