/*
 * Recognises quick swipes that begin in a band along any of the four screen edges, following at
 * most three pointers by pointer id. loadSizes, run by the constructor, fixes the band width, the
 * distance threshold and four inclusive coordinate ranges from the screen size. onTouchEvent
 * records a start sample on each down and keeps a pointer tracked only if classifyEdge places it
 * in a band. On each move it asks isValidSwipe whether to go on tracking. isValidSwipe calls
 * onEdgeSwipe once a tracked pointer travels far enough inward, after which that pointer is
 * dropped.
 */
package gallery;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;

import com.garmevel.horizon.utils.UIUtils;

//Detects swipes that start near the edges of the screen
public class EdgeSwipeDetector {

    public int edgeSize;

    /**
     * Each edge range is a two-element {min, max} pair in pixels, inclusive at both ends as
     * inRange checks it.
     */
    public int[] leftEdge;
    public int[] rightEdge;

    public int[] topEdge;
    public int[] bottomEdge;


    public float swipeThreshold;

    /**
     * Both arrays are indexed by pointer id; ids 3 and above are skipped everywhere.
     */
    public boolean[] tracking;
    public PointerSample[] samples;

    public EdgeSwipeDetector(Context context){
        loadSizes(context);
        tracking = new boolean[3];
        samples = new PointerSample[3];
        for(int i=0; i<3; i++){
            samples[i] = new PointerSample();
            tracking[i] = false;
        }
    }

    /**
     * Position and event time of one pointer. edge is set only on start samples, by classifyEdge.
     */
    public class PointerSample{

        public float positionX;
        public float positionY;
        public long timeMillis;
        public EdgeSide edge;

    }

    public enum EdgeSide{
        None,
        Left,
        Right,
        Top,
        Bottom;

        public static EdgeSide[] allSides(){
            return new EdgeSide[]{None, Left, Right, Top, Bottom};
        }

    }

    public final boolean inRange(int v, int[] r){
        return v >= r[0] && v <= r[1];
    }

    /**
     * The order of checks sets priority: a touch inside both the left and top bands counts as
     * Left, so corners go to the side edges first.
     */
    public boolean classifyEdge(PointerSample sample){
        sample.edge = EdgeSide.None;

        int xPos = (int)sample.positionX;
        int yPos = (int)sample.positionY;

        if(inRange(xPos, leftEdge)) sample.edge = EdgeSide.Left;
        else if(inRange(xPos, rightEdge)) sample.edge = EdgeSide.Right;
        else if(inRange(yPos, topEdge)) sample.edge = EdgeSide.Top;
        else if(inRange(yPos, bottomEdge)) sample.edge = EdgeSide.Bottom;

        return sample.edge != EdgeSide.None;
    }

    public boolean isValidSwipe(PointerSample start, PointerSample end){
        // A swipe must cross the threshold within 400 ms of its down event; past that the pointer
        // stops being tracked.
        if(end.timeMillis - start.timeMillis > 400) return false;

        float xDelta = end.positionX - start.positionX;
        float yDelta = end.positionY - start.positionY;

        // Only motion inward from the starting edge counts. If the threshold is 120 px, a Left
        // touch at x=10 that reaches x=140 gives xDelta 130 and fires. One that reaches only x=100
        // keeps tracking. Returning false after firing stops the same swipe from firing twice.
        switch(start.edge){
            case Left:
                if(xDelta > swipeThreshold){
                    onEdgeSwipe();
                    return false;
                }
                break;
            case Right:
                if(-xDelta > swipeThreshold){
                    onEdgeSwipe();
                    return false;
                }
                break;
            case Bottom:
                if(-yDelta > swipeThreshold){
                    onEdgeSwipe();
                    return false;
                }
                break;
            case Top:
                if(yDelta > swipeThreshold){
                    onEdgeSwipe();
                    return false;
                }
                break;
        }

        // Movement short of the threshold, or in the outward direction, keeps the pointer tracked
        // until the time limit ends it.
        return true;

    }

    public boolean onTouchEvent(MotionEvent event){
        int pointerCount = event.getPointerCount();

        int actionIndex = event.getActionIndex();
        int maskedAction = event.getActionMasked();

        int actionPointerId = event.getPointerId(actionIndex);



        if(maskedAction == MotionEvent.ACTION_DOWN || maskedAction == MotionEvent.ACTION_POINTER_DOWN){
            if(actionPointerId < 3){
                samples[actionPointerId].positionX = event.getX(actionIndex);
                samples[actionPointerId].positionY = event.getY(actionIndex);
                samples[actionPointerId].timeMillis = event.getEventTime();
                // The pointer is tracked only when its start falls inside an edge band.
                tracking[actionPointerId] = classifyEdge(samples[actionPointerId]);
                return true;
            }
            //an untracked first pointer goes on to the move handling below
            if(maskedAction == MotionEvent.ACTION_POINTER_DOWN){
                return true;
            }
        }

        if(maskedAction == MotionEvent.ACTION_MOVE || maskedAction == MotionEvent.ACTION_DOWN){
            for(int i=0; i<pointerCount; i++){
                int pointerId = event.getPointerId(i);

                if(pointerId >= 3 || !tracking[pointerId]){
                    continue;
                }

                // Each move builds a fresh sample, so the stored start sample stays fixed as the
                // reference for distance and time.
                PointerSample newSample = new PointerSample();
                newSample.positionX = event.getX(i);
                newSample.positionY = event.getY(i);
                newSample.timeMillis = event.getEventTime();
                tracking[pointerId] = isValidSwipe(samples[pointerId], newSample);

            }

            return true;
        }

        // Every event is reported as handled, whether or not a swipe is in progress.
        return true;
    }

    public void loadSizes(Context context){
        edgeSize = UIUtils.DPToIntPixels(30, context);
        swipeThreshold = UIUtils.DPToIntPixels(60, context);

        Point displaySize = UIUtils.getScreenSize(context);

        // The right and bottom ranges end at the full display width and height, so those bands sit
        // against the far edges of the size UIUtils reports.
        leftEdge = new int[]{0, edgeSize};
        rightEdge = new int[]{displaySize.x - edgeSize, displaySize.x};
        topEdge = new int[]{0, edgeSize};
        bottomEdge = new int[]{displaySize.y - edgeSize, displaySize.y};

    }

    /**
     * Reached from isValidSwipe once per completed swipe; its return value is not used there.
     */
    public boolean onEdgeSwipe(){
        throw null;
    }
}
