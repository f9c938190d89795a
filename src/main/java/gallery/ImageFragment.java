/*
 * Shows one still-image page of the media gallery. It loads the file through the shared
 * imageLoader into a TouchImageView, sizes that view within the container, and toggles the
 * activity's UI on single taps. When the page is the transition target, it gives the image and
 * fullscreen button per-position transition names. After the load, it asks the activity to start
 * the postponed transition. One-shot global layout listeners, in G0 and after a configuration
 * change, call updateLayout either to fit the item's aspect ratio or to fill the container.
 * clearSharedElements and setSharedName let the activity move transition names on and off this
 * page.
 */
package gallery;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.garmevel.horizon.MediaGalleryActivity;
import com.garmevel.horizon.R;
import com.garmevel.horizon.view.TouchImageView;

import java.io.File;

import app.util.DisplayOptionsFactory;
import app.util.SecurityUtils;

import E2.a_2;

import y2.b_2;

public class ImageFragment extends MediaFragment {
    public RelativeLayout container;
    public TouchImageView imageView;
    public ProgressBar progressBar;
    public GestureDetector gestureDetector;

    @Override
    public View G0(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState){
        View result = inflater.inflate(2131492920, parent, false);

        container = (RelativeLayout)result.findViewById(R.id.image_container);

        imageView = (TouchImageView)result.findViewById(R.id.full_image);
        imageView.setViewFragment(this);

        fullscreenButton = (ImageButton)result.findViewById(R.id.fullscreen_button);
        // The fullscreen button is kept in the layout but made fully transparent on image pages.
        fullscreenButton.setImageAlpha(0);

        progressBar = (ProgressBar)result.findViewById(R.id.image_progressbar);

        // Touches on the container go to this detector, whose TapListener turns a single tap into
        // toggleUi.
        gestureDetector = new GestureDetector(q(), new TapListener());

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        container.setOnTouchListener(touchListener);
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after the first layout pass, when the container has a real size for
                // updateLayout to read.
                if (q() == null) {
                    return;
                }
                if (!SecurityUtils.isAlwaysAllowed()) {
                    updateLayout(true);
                } else if (((MediaGalleryActivity) q()).getCurrentPosition() == position && ((MediaGalleryActivity) q()).isUiVisible()) {
                    updateLayout(false);
                } else {
                    updateLayout(true);
                }
                // Removing the listener here makes the sizing run once, so later layout passes do
                // not resize the image again.
                container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        // Forces a layout pass so the listener above gets called.
        container.requestLayout();

        if(isTransitionTarget()){
            progressBar.setVisibility(View.GONE);
            transitionPending = true;
            // Appending position makes each page's transition names distinct, so pages in the
            // pager never share a name.
            imageView.setTransitionName(Z(2131886437) + position);
            fullscreenButton.setTransitionName(Z(2131886345) + position);

            // The file URI is set directly as well, so the view has content before the loader's
            // callbacks run.
            imageView.setImageURI(Uri.fromFile(new File(getMediaItem().getFilePath())));

            imageLoader.f("file://" + getMediaItem().getFilePath(), imageView, DisplayOptionsFactory.create(true, false), new a_2() {

                @Override
                public void b(String url, View view, Bitmap bitmap){
                    // transitionPending limits the activity calls to the first time this callback
                    // runs; the zoom reset to 1 happens on every call.
                    if(transitionPending){
                        ((MediaGalleryActivity) q()).scheduleStartPostponedTransition(imageView);
                        ((MediaGalleryActivity) q()).onItemReady(position);
                        transitionPending = false;
                    }
                    ((TouchImageView) view).setZoom(1);
                }
                @Override
                public void c(String url, View view){}
                @Override
                public void a(String url, View view, b_2 reason){}
                @Override
                public void d(String url, View view){}

            });

        }
        else{
            // Outside a transition, the progress bar is shown from callback c and hidden once
            // callback b delivers the bitmap; a and d do nothing.
            imageLoader.f("file://" + getMediaItem().getFilePath(), imageView, DisplayOptionsFactory.create(true, false), new a_2() {

                @Override
                public void b(String url, View view, Bitmap bitmap){
                    ((TouchImageView) view).setZoom(1);
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void c(String url, View view){
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void a(String url, View view, b_2 reason){ }
                @Override
                public void d(String url, View view){ }

            });
        }

        return result;
    }

    @Override
    public void P1(boolean visible) {
        super.P1(visible);
    }

    @Override
    public void clearSharedElements(){
        imageView.setTransitionName(null);
        fullscreenButton.setTransitionName(null);
    }

    public boolean isZoomed(){
        return imageView.isZoomed();
    }

    public void onConfigurationChanged(Configuration c){
        // The sizes are captured before super runs, so the listener can tell the new layout from
        // the old one.
        final int origHeight = container.getHeight();
        final int origWidth = container.getWidth();

        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays attached until both width and height differ from the captured
                // values; a change in only one dimension leaves it waiting. It then removes itself
                // and resets the image to fill the container.
                if (container.getHeight() != origHeight && container.getWidth() != origWidth) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateLayout(true);
                }
            }
        });

        super.onConfigurationChanged(c);
    }

    public void zoomIn(){
        imageView.zoomIn();
    }

    public void zoomOut(){
        imageView.zoomOut();
    }

    public void updateLayout(boolean reset) {
        RelativeLayout.LayoutParams params;
        if (!reset) {
            int width = container.getWidth();
            // Height follows the container width divided by the aspect ratio; if that is too tall,
            // height is capped and width is recomputed. Example: a 1920x1080 container with ratio
            // 1.5 gives height 1280, too tall, so the size becomes 1620x1080. A 1080x1920
            // container gives 1080x720.
            int height = (int) ((float) container.getWidth() / getMediaItem().getAspectRatio());
            if (height > container.getHeight()) {
                height = container.getHeight();
                width = (int) (height * getMediaItem().getAspectRatio());
            }

            params = new RelativeLayout.LayoutParams(width, height);

        } else {
            // Reset fills the container and relies on FIT_CENTER to keep the bitmap's proportions.
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // Both branches centre the view in the container.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(params);
    }

    public void setSharedName(String name){
        imageView.setTransitionName(name);
    }

    public void toggleUi(){
        // The activity holds the UI state; this only flips it and records the new visibility
        // there.
        if(((MediaGalleryActivity)q()).isUiHidden()){
            ((MediaGalleryActivity) q()).showUi();
            ((MediaGalleryActivity)q()).setUiVisible(true);
        }
        else{
            ((MediaGalleryActivity) q()).hideUi();
            ((MediaGalleryActivity)q()).setUiVisible(false);
        }
    }

    public class TapListener extends GestureDetector.SimpleOnGestureListener{

        @Override
        public boolean onDown(MotionEvent e){
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e){
            toggleUi();
            return true;
        }

    }

}
