/*
 * Stand-in for ConvenientBanner's page holder (com.bigkoo.convenientbanner), which no Maven
 * repository serves: written from its callers.
 */
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/** One holder per page: createView runs first, then UpdateUI with the page's data. */
public interface Holder<T> {
    View createView(Context context);

    void UpdateUI(Context context, int position, T data);
}
