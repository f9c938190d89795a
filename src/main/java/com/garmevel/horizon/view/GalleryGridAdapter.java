/*
 * Supplies grid cells for a list of media items, each a square image filled by ImageLoader with
 * the item's thumbnail; cells are recycled through a ViewHolder kept in the view's tag.
 * configDisplayOptions switches the loader options between pre-processing and not for later cells.
 * Two helpers map an item position to a HeaderGridView position by adding one row's worth of
 * columns. They then either fetch the item's cell view or test whether it lies well inside the
 * visible rows.
 */
package com.garmevel.horizon.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garmevel.horizon.R;
import com.garmevel.horizon.sqlite.MediaItem;
import com.garmevel.horizon.utils.FileUtiles;

import java.util.List;

public class GalleryGridAdapter extends BaseAdapter {

	private List<MediaItem> mStoredMedia;
	private Context mContext;
	private LayoutInflater inflater;
	private DisplayImageOptions mDisplayOptions;
	private ImageLoader mImgLoader;

	public GalleryGridAdapter(List<MediaItem> mediaItems, Context context) {
		mStoredMedia = mediaItems;
		mContext = context;
		inflater = LayoutInflater.from(context);
		mImgLoader = ImageLoader.getInstance();
		mDisplayOptions = FileUtiles.getDisplayImaegOptions(false, true);
	}

	public void configDisplayOptions(boolean preRender) {
		// Options are rebuilt only when the pre-process setting actually changes.
		if (preRender != mDisplayOptions.shouldPreProcess()) {
			mDisplayOptions = FileUtiles
					.getDisplayImaegOptions(false, preRender);
		}
	}

	@Override
	public int getCount() {
		return mStoredMedia.size();
	}

	public int getColumnsCount() {
		return mContext.getResources().getInteger(R.integer.grid_columns);
	}

	@Override
	public Object getItem(int i) {
		return mStoredMedia.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
	public View getView(int i, View view, ViewGroup viewGroup) {

		final ViewHolder viewHolder;

		// A new cell is inflated only when no recycled view is passed in. The holder saves the
		// child lookups on reuse.
		if (view == null) {
			view = inflater.inflate(R.layout.grid_view_item, viewGroup, false);
			viewHolder = new ViewHolder();

			assert view != null;

			viewHolder.imageView = (SquareImageView) view
					.findViewById(R.id.grid_view_item_image);
			viewHolder.playBtn = (ImageView) view
					.findViewById(R.id.grid_view_play_icon);

			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
	
		// The thumbnail is loaded on every call, including for recycled cells, replacing the
		// previous item's image.
		mImgLoader.displayImage(FileUtiles.getThumbPath(mStoredMedia.get(i)
				.getMediaThumb(), mContext), viewHolder.imageView,
				mDisplayOptions);

		return view;
	}

	public View getViewByPosition(int pos, HeaderGridView headerGridView) {
		// With 3 columns, a first visible position of 0 and 12 children, the range is 3 to 14.
		// Item 5 maps to 8, which is child index 5. Outside the range, the adapter builds a new,
		// unattached view for that position.
		int pos_to_fetch = pos + getColumnsCount();
		final int firstListItemPosition = headerGridView
				.getFirstVisiblePosition() + getColumnsCount();
		final int lastListItemPosition = firstListItemPosition
				+ headerGridView.getChildCount() - 1;

		if (pos_to_fetch < firstListItemPosition
				|| pos_to_fetch > lastListItemPosition) {
			return headerGridView.getAdapter().getView(pos_to_fetch, null,
					headerGridView);
		} else {
			final int childIndex = pos_to_fetch - firstListItemPosition;
			return headerGridView.getChildAt(childIndex);
		}
	}

	public boolean isItemVisableInGrid(int pos, HeaderGridView headerGridView) {
		
		int pos_to_fetch = pos + getColumnsCount();
		final int firstListItemPosition = headerGridView
				.getFirstVisiblePosition() + getColumnsCount();
		final int lastListItemPosition = firstListItemPosition
				+ headerGridView.getChildCount() - 1;
		
		// A margin of one full row is required at each end. In the same example, item 5 maps to 8,
		// which lies within 6 to 11, so it is visible. Item 0 maps to 3, which is not.
		return pos_to_fetch >= firstListItemPosition + getColumnsCount()
				&& pos_to_fetch <= lastListItemPosition - getColumnsCount();
	}

	static class ViewHolder {
		SquareImageView imageView;
		ImageView playBtn;
	}

}
