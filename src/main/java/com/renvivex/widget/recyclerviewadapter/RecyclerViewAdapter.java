/*
 * Wraps a RecyclerView adapter so that position 0 holds a header row and, when the subclass
 * reports no content, position 1 holds an empty-state row, while subclasses supply only the
 * content rows. getItemCount, getItemViewType and onBindViewHolder are final and map adapter
 * positions to content positions by subtracting one, so subclasses see content indices starting at
 * 0. onCreateViewHolder returns the stored header or empty holder for the two negative view types,
 * or a plain blank View when none was set. Every other type is passed on to
 * onCreateContentViewHolder.
 */
package com.renvivex.widget.recyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 此类是对调用者做了包装，包装了添加一个首部布局、空白布局，空白布局在内容为空的时候显示，
 * 首部布局总是显示在第一行
 * 使用时，需要继承自此类，再实现子类方法
 */
public abstract class RecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Negative so they stay apart from content types, which default to 0; a subclass overriding
     * getContentViewType must not return -1 or -2, or its rows would get the header or empty
     * holder.
     */
    protected static final int TYPE_HEADER = -1;   // 视图类型标识为头部视图
    protected static final int TYPE_EMPTY = -2;    // 视图类型标识为空白视图

    private SingleViewHolder headerViewHolder = null;     // 头部 holder
    private SingleViewHolder emptyViewHolder = null;    // 空白 holder

    @Override
    final public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_HEADER) {
            // The one stored holder is returned for the header type; with no header set, a new
            // empty View fills the row.
            viewHolder = headerViewHolder != null ? headerViewHolder : new SingleViewHolder(new View(parent.getContext()));
        } else if (viewType == TYPE_EMPTY) {
            viewHolder = emptyViewHolder != null ? emptyViewHolder : new SingleViewHolder(new View(parent.getContext()));
        } else {
            viewHolder = onCreateContentViewHolder(parent, viewType);
        }
        return viewHolder;
    }

    public void setHeaderView(View headerView) {
        if (headerView != null) {
            headerViewHolder = new SingleViewHolder(headerView);
        }
    }

    public View getHeaderView() {
        return headerViewHolder != null ? headerViewHolder.itemView : null;
    }

    public View getEmptyView() {
        return emptyViewHolder != null ? emptyViewHolder.itemView : null;
    }

    public void setEmptyView(View emptyView) {
        if (emptyView != null) {
            emptyViewHolder = new SingleViewHolder(emptyView);
        }
    }

    final public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // Header and empty views arrive already built from setHeaderView and setEmptyView, so they
        // get no binding.
        if (itemType == TYPE_HEADER || itemType == TYPE_EMPTY) {
        } else {
            // The header takes position 0, so adapter position 3 maps to content position 2.
            onBindContentViewHolder(holder, position - 1);
        }
    }

    /**
     * 获取视图类型
     */
    final public int getItemViewType(int position) {
        // With 3 content items, position 0 gives TYPE_HEADER and position 2 gives
        // getContentViewType(1); with no content, position 1 gives TYPE_EMPTY.
        return isHeaderView(position) ? TYPE_HEADER : (isEmptyView(position) ? TYPE_EMPTY : getContentViewType(position - 1));
    }

    /**
     * 获取内容的视图类型，如果有多种不同布局的内容，需要重写此方法
     */
    protected int getContentViewType(int position) {
        return 0;
    }

    /**
     * 获取item的数量
     */
    final public int getItemCount() {
        // One extra row for the header, plus one for the empty view when there is no content: 3
        // items give 4 rows, and 0 items give 2.
        int size = getContentCount() + 1;
        if (getContentCount() == 0)
            size++;

        return size;
    }

    /**
     * 获取内容的数量
     */
    abstract public int getContentCount();

    /**
     * 调用者通知内容需要更新
     */
    public void notifyContentChanged(int position) {
        // Shifts past the header row, so content position 0 refreshes adapter row 1.
        notifyItemChanged(position + 1);
    }

    private class SingleViewHolder extends RecyclerView.ViewHolder {
        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * 判断是否是头部视图
     */
    public boolean isHeaderView(int position) {
        return position == 0;
    }

    /**
     * 判断是否是空白视图，当内容为空的时候，此视图会显示
     */
    public boolean isEmptyView(int position) {
        // Only row 1 qualifies, and only while getContentCount is 0, matching the extra row
        // getItemCount adds in that case.
        return getContentCount() == 0 && position == 1;
    }

    /**
     * 子类继承自此类时，需要重写此方法
     */
    abstract protected RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType);

    /**
     * 子类继承自此类时，需要重写此方法
     */
    abstract protected void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);
}
