/*
 * Shows the database's media in a header grid and opens MediaGalleryActivity at the tapped item,
 * with a shared-element transition of its thumbnail. The item list is one object shared with the
 * adapter. It is refilled on every resume from the same static query the gallery uses, so grid
 * positions and pager positions agree.
 */
package com.garmevel.horizon;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;

import com.garmevel.horizon.sqlite.MediaItem;
import com.garmevel.horizon.sqlite.MediaItemDao;
import com.garmevel.horizon.sqlite.SqliteUtils;
import com.garmevel.horizon.view.GalleryGridAdapter;
import com.garmevel.horizon.view.HeaderGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Thumbnail grid of the media in the database; a tap opens the pager at that item.
 */
public class MediaGridActivity extends Activity {

    /**
     * Owned here and read by the adapter. The field is final and only cleared and refilled in
     * place, so the adapter always sees the current items.
     */
    private final List<MediaItem> mMediaItems = new ArrayList<MediaItem>();
    private GalleryGridAdapter mGridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_grid);

        HeaderGridView gridView = (HeaderGridView) findViewById(R.id.grid_view);
        // The header row keeps the first thumbnails below the action bar laid over the grid.
        TypedValue actionBarSize = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true);
        gridView.setHeaderHeight(TypedValue.complexToDimensionPixelSize(actionBarSize.data, getResources().getDisplayMetrics()));

        mGridAdapter = new GalleryGridAdapter(mMediaItems, this);
        gridView.setAdapter(mGridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header fills the first row, getColumnsCount cells, so with three columns a
                // tap at position 5 opens item 2.
                openItem(position - mGridAdapter.getColumnsCount(), view);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loaded on every return, so what the pager deleted is gone here too.
        mMediaItems.clear();
        mMediaItems.addAll(loadMediaItems());
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * The media in the database, newest first, without the rows whose file is gone (they are
     * deleted).
     */
    static List<MediaItem> loadMediaItems() {
        return SqliteUtils.filterAvailableVideos(SqliteUtils.getDaoSession().getMediaItemDao().queryBuilder()
                .orderDesc(MediaItemDao.Properties.MediaTimestamp).list());
    }

    private void openItem(int position, View cell) {
        Intent intent = new Intent(this, MediaGalleryActivity.class);
        intent.putExtra(MediaGalleryActivity.EXTRA_INITIAL_POSITION, position);
        intent.putExtra(MediaGalleryActivity.EXTRA_STARTED_FROM_GRID, true);

        // The page at this position names its thumbnail the same way and starts the transition.
        View image = cell.findViewById(R.id.grid_view_item_image);
        // The name is the prefix plus the item position, which the gallery page at that position
        // builds too, so the transition can match the two views.
        image.setTransitionName(getString(R.string.gallery_imageview_transition_name) + position);
        startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this, image, image.getTransitionName()).toBundle());
    }
}
