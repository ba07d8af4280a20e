package cloud.lornevia.quranalzainahmed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

// WebView that takes part in nested scrolling as a scrolling child
public class NestedScrollWebView extends WebView
                                 implements android.support.v4.view.NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    private android.support.v4.view.NestedScrollingChildHelper nestedHelper;    // helper class to manage nested scrolling
    private int lastTouchY;                             // track last touch in order to calculate delta scroll values
    private int nestedOffsetY;                          // vertical offset applied to touch events after parent scrolls

    private final int[] scrollOffset = new int[2];     // local variables used for tracking scrolls
    private final int[] scrollConsumed = new int[2];   // used as pass-by-reference variables
                                                        // to get delta scroll amounts

    /*****
     * Construction
     *****/

    public NestedScrollWebView(Context context) {
        super(context);

        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initNestedScrolling();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initNestedScrolling();
    }

    /*****
     * Nested scrolling initialization
     *****/

    private void initNestedScrolling() {
            nestedHelper = new android.support.v4.view.NestedScrollingChildHelper(this);

            setNestedScrollingEnabled(true);
    }

    /*****
     * Nested scroll interface implementation
     *
     * Each call is passed on to the helper class.
     *****/

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return nestedHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return nestedHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    /*****
     * Touch handling
     *
     * Vertical drags are offered to the nested scrolling parent before and after
     * the WebView itself handles them.
     *****/

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventHandled = false;
        // The copy is fed to the WebView on moves so its location can be shifted by parent scroll
        // offsets; it is recycled once the event is handled.
        MotionEvent cloned = MotionEvent.obtain(ev);
        int action = android.support.v4.view.MotionEventCompat.getActionMasked(ev);

        // A new gesture starts with no accumulated parent offset.
        if (action == MotionEvent.ACTION_DOWN)
            nestedOffsetY = 0;

        // The raw Y is read before the offset is applied, so lastTouchY and deltaY stay in the
        // view's own coordinates while the parent moves it.
        int eventY = (int) ev.getY();
        ev.offsetLocation(0, nestedOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                eventHandled = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up, which scrolls the content down.
                int deltaY = lastTouchY - eventY;

                // before we scroll ourselves, let the parent(s) scroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // the parent consumed some of the scrolling
                    deltaY -= scrollConsumed[1];
                    cloned.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Subtracts how far the view itself moved in the window, so the next delta is not
                // inflated by the parent's scroll.
                lastTouchY = eventY - scrollOffset[1];
                // The WebView cannot scroll above 0; for example, at scrollY 10 with delta -30 it
                // consumes -10 and leaves -20 unconsumed for the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;

                // now let the parent scroll based on what we've
                // scrolled (consumed) and are leaving undone (unconsumed)
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastTouchY -= scrollOffset[1];
                    cloned.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                // The WebView gets the offset copy, so its own scrolling matches what the parents
                // left over.
                eventHandled = super.onTouchEvent(cloned);
                break;
            // A second finger going down or up ends the nested scroll, just like release or
            // cancel.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                eventHandled = super.onTouchEvent(ev);
                break;
        }
        cloned.recycle();

        return eventHandled;
    }
}
