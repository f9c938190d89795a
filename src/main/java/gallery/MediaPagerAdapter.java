/*
 * Lays out pager pages for a media list, inserting an ad page after every three media pages unless
 * there are three items or fewer or the trial restriction applies. buildPageLayout fills
 * adPositions and pagePositions, where pagePositions[i] is the page index of item i. n uses these
 * lists to create an AdFragment, VideoPlayerFragment or ImageFragment for each page. setItems must
 * run before the pager asks for pages, since c and n read items and both lists.
 * fragmentsByPosition records fragments as f creates them and a removes them.
 */
package gallery;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.y_2;

import java.util.ArrayList;
import java.util.List;

import app.billing.AppPrefs;

import com.garmevel.horizon.view.VideoPlayerFragment;

import app.model.MediaItem;

public class MediaPagerAdapter extends y_2 {

    public List<MediaItem> items;

    public Context context;

    public SparseArray<MediaFragment> fragmentsByPosition;
    public ArrayList<Integer> adPositions;
    public ArrayList<Integer> pagePositions;

    public MediaPagerAdapter(FragmentManager fm, Context context){
        super(fm);
        this.context = context;

        fragmentsByPosition = new SparseArray<MediaFragment>();
        adPositions = new ArrayList<Integer>();
        pagePositions = new ArrayList<Integer>();
    }

    @Override
    public void a(ViewGroup container, int position, Object item) {
        // Keeps fragmentsByPosition limited to pages that have not been passed to a.
        fragmentsByPosition.remove(position);
        super.a(container, position, item);
    }

    @Override
    public int c() {
        // Page count is items plus ads; 7 items with ads give 7 + 2 = 9 pages.
        return items.size()+adPositions.size();
    }

    @Override
    public Object f(ViewGroup container, int position){
        MediaFragment fragment = (MediaFragment)super.f(container, position);
        fragmentsByPosition.put(position, fragment);
        return super.f(container, position);
    }

    @Override
    public Fragment n(int pos){
        if(isAdPosition(pos)){
            return new AdFragment();
        }



        MediaFragment frag;

        // getPosition turns the page index into an item index by searching pagePositions; with 7
        // items, page 4 is item 3.
        if(items.get(getPosition(pos)).isVideo()){
            frag = new VideoPlayerFragment();
        }
        else{
            frag = new ImageFragment();
        }

        frag.setItemState(items.get(getPosition(pos)).getId(), getPosition(pos));
        return frag;
    }

    public final int getAdCount(){
        int result;
        if(items.size() <= 3){
            result =  0;
        }
        else{
            if(items.size() % 3 == 0){
                // 6 items give 1 ad, 7 give 2 and 9 give 2. An exact multiple of three gets one
                // fewer, which with 9 items keeps page 10, the last, a media page.
                result = (items.size() / 3) - 1;
            }
            else{
                result = items.size() / 3;
            }
        }

        return result;
    }

    public int getItemIndex(int position){
        // Takes an item index and returns that item's page index, the inverse of getPosition.
        return pagePositions.get(position);
    }

    public int getPosition(int itemIndex){
        for(int i=0; i<pagePositions.size(); i++){
            if(pagePositions.get(i) == itemIndex){
                return i;
            }
        }
        // A page index absent from pagePositions, such as an ad page, yields item 0.
        return 0;
    }

    public MediaFragment getFragmentAt(int position){
        return fragmentsByPosition.get(position);
    }

    public void setItems(List<MediaItem> items, Context context){
        this.items = items;
        buildPageLayout();
    }

    public final boolean isAdPosition(int pos){
        return adPositions.contains(pos);
    }

    public final void buildPageLayout(){
        // Without ads, every page maps to the item with the same index.
        if(items.size() <= 3 || AppPrefs.isTrialRestricted(context.getApplicationContext())){
            for(int i=0; i<items.size(); i++){
                pagePositions.add(i);
            }
        }
        else{
            // Ads sit at pages 3, 7, 11 and so on, bounded by the total page count. 7 items give
            // ads at 3 and 7, with media at 0-2, 4-6 and 8.
            for(int i=3; i<items.size() + getAdCount(); i = i+4){
                adPositions.add(i);
            }
            for(int i=0; i<items.size() + adPositions.size(); i++){
                if(!adPositions.contains(i)){
                    pagePositions.add(i);
                }
            }
        }
    }

}
