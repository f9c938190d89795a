/*
 * Base page for the media pager, holding the item id, pager position and the MediaItem loaded for
 * that id from Database. The pager sets id and position through setItemState on a new fragment. On
 * recreation, C0 reads them back from the bundle Y0 wrote, so both methods must use the same keys.
 * Subclasses build on imageLoader, fullscreenButton and isTransitionTarget.
 */
package gallery;

import android.os.Bundle;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.sqlite.Database;
import com.garmevel.horizon.view.VideoPlayerFragment;

import app.util.SecurityUtils;
import app.util.ShareOptions;

import app.model.MediaItem;

import x2.d_2;

public class MediaFragment extends Fragment {

    public MediaItem mediaItem;

    public long itemId;
    public int position;

    public ImageButton fullscreenButton;

    public boolean restored;
    public boolean transitionPending;

    public ShareOptions.PermissionChecker shareHelper;

    public final d_2 imageLoader = d_2.h();

    @Override
    public void C0(Bundle savedInstanceState){
        if(savedInstanceState != null){
            // Saved state replaces any id and position set earlier, and the item is reloaded by
            // the saved id.
            setItemState(savedInstanceState.getLong(S().getString(2131886407)), savedInstanceState.getInt(S().getString(2131886406)));

            mediaItem = Database.getInstance().getMediaDao().getMediaItem(savedInstanceState.getLong(S().getString(2131886407)));

        }
        else{
            mediaItem = Database.getInstance().getMediaDao().getMediaItem(itemId);
        }

        shareHelper = new ShareOptions.PermissionChecker(q(), true, true);

        super.C0(savedInstanceState);
    }

    @Override
    public void Y0(Bundle outState) {
        outState.putLong(S().getString(2131886407), itemId);
        outState.putInt(S().getString(2131886406), position);
        super.Y0(outState);
    }

    public MediaItem getMediaItem(){
        return mediaItem;
    }

    public long getMediaId(){
        return mediaItem.getId();
    }

    public boolean isAdPage(){
        return this instanceof AdFragment;
    }

    public boolean isImagePage(){
        return this instanceof ImageFragment;
    }

    public boolean isVideoPage(){
        return this instanceof VideoPlayerFragment;
    }

    public void clearSharedElements(){
    }

    public void setItemState(long itemId, int position) {
        this.itemId = itemId;
        this.position = position;
    }

    public boolean isTransitionTarget() {
        // All five conditions must hold, so ad pages never qualify whatever the activity state.
        return SecurityUtils.isAlwaysAllowed() && ((MediaGalleryActivity)q()).getCurrentPosition() == position && ((MediaGalleryActivity)q()).isUiVisible() && !((MediaGalleryActivity)q()).isPlaybackActive() && !(this instanceof AdFragment);
    }

}
