/*
 * Feeds a grid of square media thumbnails. Each MediaItem's thumbnail path is bound through the
 * shared imageLoader with the current display options, and video items get a visible play icon.
 * The position helpers shift item positions into the HeaderGridView's own positions, which run one
 * row of columns ahead. They use those positions to fetch or test on-screen cells.
 */
package gallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garmevel.horizon.R;
import com.garmevel.horizon.view.HeaderGridView;
import com.garmevel.horizon.view.SquareImageView;

import java.util.List;

import app.util.DisplayOptionsFactory;

import app.model.MediaItem;

import x2.c_2;
import x2.d_2;

public class GridThumbnailAdapter extends BaseAdapter {

    public List<MediaItem> items;
    public Context context;

    public LayoutInflater inflater;
    public d_2 imageLoader;
    public c_2 displayOptions;

    public GridThumbnailAdapter(List<MediaItem> items, Context context){
        this.items = items;
        this.context = context;

        inflater = LayoutInflater.from(context);
        imageLoader = d_2.h();
        displayOptions = DisplayOptionsFactory.create(false, true);
    }

    public void setHighQuality(boolean highQuality){
        // Options are rebuilt only when the flag differs from displayOptions.I(), so repeated
        // calls with the same value keep the existing object.
        if((highQuality != displayOptions.I())){
            displayOptions = DisplayOptionsFactory.create(false, highQuality);
        }
    }

    public int getColumnCount(){
        return context.getResources().getInteger(2131361864);
    }

    public View getViewAtPosition(int pos, HeaderGridView parent){
        //grid positions are shifted by one row of columns
        int targetPos = pos + getColumnCount();
        // Example with 3 columns, first visible 0 and 12 children: visible grid positions run 3 to
        // 14, so pos 5 maps to target 8 and child index 5.
        int firstVisiblePosition = parent.getFirstVisiblePosition() + getColumnCount();
        int lastVisiblePosition = firstVisiblePosition + parent.getChildCount() - 1;
        if(targetPos < firstVisiblePosition || targetPos > lastVisiblePosition){
            // Off-screen positions get a newly built view from the grid's adapter with no recycled
            // view, not a view that is on screen.
            return parent.getAdapter().getView(targetPos, null, parent);
        }
        else{
            return parent.getChildAt(targetPos - firstVisiblePosition);
        }
    }

    public boolean isPositionVisible(int pos, HeaderGridView parent){
        int targetPos = pos + getColumnCount();
        int firstVisiblePosition = parent.getFirstVisiblePosition() + getColumnCount();
        int lastVisiblePosition = firstVisiblePosition + parent.getChildCount() - 1;
        // Stricter than getViewAtPosition: the first and last visible rows are excluded. With the
        // numbers above, the accepted targets are 6 to 11, so pos 3 to 8.
        return targetPos >= firstVisiblePosition + getColumnCount() && targetPos <= lastVisiblePosition - getColumnCount();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int pos){
        return items.get(pos);
    }

    public long getItemId(int pos){
        // Ids are not distinct, so nothing may rely on getItemId to tell items apart.
        return 0;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(int pos, View convertView, ViewGroup parent){
        ThumbnailHolder holder;
        if(convertView == null){
            convertView = inflater.inflate(2131492929, parent, false);
            holder = new ThumbnailHolder();
            holder.image = (SquareImageView) convertView.findViewById(R.id.thumbnail_image);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.thumbnail_videoicon);

            // The holder is kept as the view tag so recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else{
            holder = (ThumbnailHolder)convertView.getTag();
        }

        // The image is requested on every bind, recycled views included, so a reused cell is
        // pointed at its new item.
        imageLoader.e(DisplayOptionsFactory.toImageUri(items.get(pos).getThumbnailPath(), context), holder.image, displayOptions);

        // The play icon exists in every cell and is shown or hidden only by alpha, so each bind
        // must set it for recycled cells.
        if(items.get(pos).isVideo()){
            holder.playIcon.setImageAlpha(255);
        }
        else{
            holder.playIcon.setImageAlpha(0);
        }

        return convertView;
    }

    public static class ThumbnailHolder{
        public SquareImageView image;
        public ImageView playIcon;
    }

}
