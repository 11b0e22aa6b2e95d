/*
 * Stand-in for ConvenientBanner's click listener (com.bigkoo.convenientbanner), which no Maven
 * repository serves: written from its callers.
 */
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    /** position: the index in the data list */
    void onItemClick(int position);
}
