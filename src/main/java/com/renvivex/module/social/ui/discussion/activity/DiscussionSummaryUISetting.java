/*
 * Holds the resource ids that the summary activity inflates or shows: the screen layout, the
 * section and comment-row layouts, the layout for an empty comment list, and the two sex icons for
 * comment rows. Each field starts at a module default, and each setter returns the same instance
 * so settings can be chained. The activity reads these ids in onCreate and whenever it creates or
 * binds a row, so a subclass overriding getUISetting should return a fully configured instance
 * before those calls.
 */
package com.renvivex.module.social.ui.discussion.activity;

import com.renvivex.module.social.ui.discussion.R;

public class DiscussionSummaryUISetting {
	private int layout = R.layout.cbs_discussion_summary;
	private int sectionLayout = R.layout.cbs_discussion_list_section;
	private int itemLayout = R.layout.cbs_discussion_summary_item;
	private int emptyLayout = R.layout.cbs_discussion_emptycomment;

	private int itemFemaleDrawable = R.drawable.cbs_discussion_sex_female_default;
	private int itemMaleDrawable = R.drawable.cbs_discussion_sex_male_default;

	public int getLayout()
	{
		return layout;
	}
	public DiscussionSummaryUISetting setLayout(int layout)
	{
		this.layout = layout;
		return this;
	}

	public int getSectionLayout()
	{
		return sectionLayout;
	}
	public DiscussionSummaryUISetting setSectionLayout(int sectionLayout)
	{
		this.sectionLayout = sectionLayout;
		return this;
	}

	public int getItemLayout()
	{
		return itemLayout;
	}
	public DiscussionSummaryUISetting setItemLayout(int itemLayout)
	{
		this.itemLayout = itemLayout;
		return this;
	}

	public int getEmptyLayout()
	{
		return emptyLayout;
	}
	public DiscussionSummaryUISetting setEmptyLayout(int emptyLayout)
	{
		this.emptyLayout = emptyLayout;
		return this;
	}

	public int getItemFemaleDrawable()
	{
		return itemFemaleDrawable;
	}
	public DiscussionSummaryUISetting setItemFemaleDrawable(int itemFemaleDrawable)
	{
		this.itemFemaleDrawable = itemFemaleDrawable;
		return this;
	}

	public int getItemMaleDrawable()
	{
		return itemMaleDrawable;
	}
	public DiscussionSummaryUISetting setItemMaleDrawable(int itemMaleDrawable)
	{
		this.itemMaleDrawable = itemMaleDrawable;
		return this;
	}
}
