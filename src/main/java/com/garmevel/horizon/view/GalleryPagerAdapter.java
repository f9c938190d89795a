/*
 * Builds a GalleryVideoFragment or a GalleryPhotoFragment for each media item, depending on
 * getMediaIsVideo, and passes each one its item, activity and position. Live pages are kept in a
 * SparseArray keyed by position so callers can reach the page at a given index. initializeAdapter
 * must supply the list and the context before the pager asks for items. The context must be a
 * MediaGalleryActivity, because getItem casts it.
 */
package com.garmevel.horizon.view;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.sqlite.MediaItem;

import java.util.List;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

	private SparseArray<GalleryFragment> registeredFragments = new SparseArray<GalleryFragment>();
	private List<MediaItem> mMediaItems;
	private Context mActivityContext;

	public GalleryPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
	}

	public void initializeAdapter(List<MediaItem> mediaItems, Context context) {
		mMediaItems = mediaItems;
		mActivityContext = context;
	}

	@Override
	public Fragment getItem(int position) {
		GalleryFragment f = mMediaItems.get(position).getMediaIsVideo()
				? new GalleryVideoFragment() : new GalleryPhotoFragment();
		f.setMediaItem(mMediaItems.get(position),
				(MediaGalleryActivity) mActivityContext, position);
		// Registered on creation and removed in destroyItem, so getRegisteredFragment returns null
		// for positions without a live page.
		registeredFragments.put(position, f);

		return f;
	}

	@Override
	public int getCount() {
		return mMediaItems.size();
	}

	public GalleryFragment getRegisteredFragment(int position) {
		return registeredFragments.get(position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		registeredFragments.remove(position);
		super.destroyItem(container, position, object);
	}
}
