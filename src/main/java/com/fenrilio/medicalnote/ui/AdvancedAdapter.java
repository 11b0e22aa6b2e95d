/*
 * Splits a RecyclerView's positions into a front block of header views followed by the subclass's
 * rows. Positions are shifted by the header count in both directions. The final overrides send
 * header positions to the stored views and pass every other position, shifted down, to the
 * abstract advance methods. A header is the View object itself, so one view can serve as only one
 * header.
 */
package com.fenrilio.medicalnote.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter with header views in front of the subclass's rows. Subclasses index their
 * own list (headers excluded) and may use any view type but the headers' (Integer.MIN_VALUE + n).
 */
public abstract class AdvancedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private final List<View> headers = new ArrayList<>();

    public void addHeaderView(View view) {
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headers.add(view);
        // Refreshes the whole list, since every row's position moves down by one.
        notifyDataSetChanged();
    }

    protected abstract RecyclerView.ViewHolder onCreateAdvanceViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindAdvanceViewHolder(RecyclerView.ViewHolder holder, int position);

    protected abstract int getAdvanceCount();

    protected int getAdvanceViewType(int position) {
        return 0;
    }

    @Override
    public final int getItemCount() {
        return headers.size() + getAdvanceCount();
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < headers.size()) {
            // Each header gets its own type, so header holders are never reused for one another;
            // for example, the second header's type is MIN_VALUE+1.
            return TYPE_HEADER + position;
        }
        return getAdvanceViewType(position - headers.size());
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Undoes that offset: with 2 headers, type MIN_VALUE+1 gives index 1. A subclass type such
        // as 0 gives 0 - MIN_VALUE, which overflows back to MIN_VALUE, stays negative and so goes
        // to the subclass.
        int header = viewType - TYPE_HEADER;
        if (header >= 0 && header < headers.size()) {
            // The holder wraps the stored header view directly, so nothing is bound to it later.
            return new RecyclerView.ViewHolder(headers.get(header)) {
            };
        }
        return onCreateAdvanceViewHolder(parent, viewType);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header views are shown as they were added, and only rows past them are bound; with 2
        // headers, position 5 binds the subclass's row 3.
        if (position >= headers.size()) {
            onBindAdvanceViewHolder(holder, position - headers.size());
        }
    }
}
