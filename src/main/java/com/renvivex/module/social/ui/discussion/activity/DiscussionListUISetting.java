package com.renvivex.module.social.ui.discussion.activity;

import com.renvivex.module.social.ui.discussion.R;

/**
 * Resource ids for the discussion list. Each defaults to this module's own layout or drawable.
 * Setters return this so overrides can be chained. Values are stored as given and are not checked.
 */
public class DiscussionListUISetting {

    private int layout = R.layout.cbs_discussion_list;
    private int sectionLayout = R.layout.cbs_discussion_list_section;
    private int itemLayout = R.layout.cbs_discussion_list_item;
    private int emptyLayout = R.layout.cbs_discussion_emptycomment;

    /**
     * Star icons, one for stared items and one for unstared items.
     */
    private int itemStaredDrawable = R.drawable.cbs_discussion_star_stared_default;
    private int itemUnstaredDrawable = R.drawable.cbs_discussion_star_unstared_default;

    /**
     * Layout for a reply within a list item.
     */
    private int itemReplyLayout = R.layout.cbs_discussion_list_item_reply;
    /**
     * Sex icons, one female and one male.
     */
    private int itemFemaleDrawable = R.drawable.cbs_discussion_sex_female_default;
    private int itemMaleDrawable = R.drawable.cbs_discussion_sex_male_default;

    public int getLayout() {
        return layout;
    }

    public DiscussionListUISetting setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public int getSectionLayout() {
        return sectionLayout;
    }

    public DiscussionListUISetting setSectionLayout(int sectionLayout) {
        this.sectionLayout = sectionLayout;
        return this;
    }

    public int getItemLayout() {
        return itemLayout;
    }

    public DiscussionListUISetting setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
        return this;
    }

    public int getEmptyLayout() {
        return emptyLayout;
    }

    public DiscussionListUISetting setEmptyLayout(int emptyLayout) {
        this.emptyLayout = emptyLayout;
        return this;
    }

    public int getItemStaredDrawable() {
        return itemStaredDrawable;
    }

    public DiscussionListUISetting setItemStaredDrawable(int itemStaredDrawable) {
        this.itemStaredDrawable = itemStaredDrawable;
        return this;
    }

    public int getItemUnstaredDrawable() {
        return itemUnstaredDrawable;
    }

    public DiscussionListUISetting setItemUnstaredDrawable(int itemUnstaredDrawable) {
        this.itemUnstaredDrawable = itemUnstaredDrawable;
        return this;
    }

    public int getItemReplyLayout() {
        return itemReplyLayout;
    }

    public DiscussionListUISetting setItemReplyLayout(int itemReplyLayout) {
        this.itemReplyLayout = itemReplyLayout;
        return this;
    }

    public int getItemFemaleDrawable() {
        return itemFemaleDrawable;
    }

    public DiscussionListUISetting setItemFemaleDrawable(int itemFemaleDrawable) {
        this.itemFemaleDrawable = itemFemaleDrawable;
        return this;
    }

    public int getItemMaleDrawable() {
        return itemMaleDrawable;
    }

    public DiscussionListUISetting setItemMaleDrawable(int itemMaleDrawable) {
        this.itemMaleDrawable = itemMaleDrawable;
        return this;
    }
}
