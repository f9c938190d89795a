/*
 * Puts one row of empty, fixed-height, disabled cells before the items of any adapter given to the
 * grid, by wrapping that adapter in one that shifts every position by the column count. The column
 * count is captured whenever setNumColumns runs, and the header height whenever setHeaderHeight
 * runs. The wrapper reads both fields each time the grid queries it, so a change takes effect on
 * the grid's next query or layout.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * GridView whose first row is a header of empty cells, so the items start below it (for instance
 * below an action bar laid over the grid). The adapter it returns is the wrapping one: item i of
 * the given adapter is its position i + number of columns.
 */
public class HeaderGridView extends GridView {

    // Set from the constructor of GridView through setNumColumns, so it has no initializer.
    private int mColumns;
    private int mHeaderHeight;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        // mColumns is both the number of header cells and the shift applied to every position:
        // with 3 columns, grid position 5 maps to item 2 of the wrapped adapter.
        mColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(new HeaderAdapter(adapter));
    }

    private class HeaderAdapter extends BaseAdapter {

        private final ListAdapter mAdapter;

        HeaderAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public int getCount() {
            // Header cells count as items, so an empty wrapped adapter still yields a single row
            // of mColumns blank cells.
            return mColumns + mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return position < mColumns ? null : mAdapter.getItem(position - mColumns);
        }

        @Override
        public long getItemId(int position) {
            return position < mColumns ? -1 : mAdapter.getItemId(position - mColumns);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, which is how the
            // header cells become unclickable.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return position >= mColumns && mAdapter.isEnabled(position - mColumns);
        }

        @Override
        public int getViewTypeCount() {
            // One extra view type is reserved for the header cells, numbered just past the wrapped
            // adapter's own types: with 2 wrapped types, the header cells use type 2.
            return mAdapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // A separate type keeps the grid from recycling a header view into an item position,
            // or an item view into a header position.
            return position < mColumns ? mAdapter.getViewTypeCount() : mAdapter.getItemViewType(position - mColumns);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position >= mColumns) {
                return mAdapter.getView(position - mColumns, convertView, parent);
            }
            // A recycled view for a header position can only be an earlier header view, because of
            // the separate view type; its layout params are set again every time so that a changed
            // header height applies.
            View header = convertView != null ? convertView : new View(getContext());
            header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHeaderHeight));
            return header;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered directly on the wrapped adapter, so its change
            // notifications reach the grid without passing through the wrapper.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
