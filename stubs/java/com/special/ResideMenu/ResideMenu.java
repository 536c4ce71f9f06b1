// Stand-in for the ResideMenu side menu: it wraps the activity's window content, lays the menu view
// over it (GONE while closed) and passes every touch on to the views.
package com.special.ResideMenu;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }

    private final FrameLayout menuHolder;
    private OnMenuListener menuListener;
    private boolean opened;
    private int direction = DIRECTION_RIGHT;
    private float scaleValue = 0.5f;
    private int disabledSwipeDirection = -1;
    private final List<View> ignoredViews = new ArrayList<View>();

    public ResideMenu(Activity activity) {
        super(activity);
        menuHolder = new FrameLayout(activity);
        menuHolder.setVisibility(View.GONE);
        addView(menuHolder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Background shown behind the menu views. */
    public void setBackground(int drawableRes) {
        menuHolder.setBackgroundResource(drawableRes);
    }

    /**
     * Stored but never read here; ResideMenu scales the activity content by this factor when the
     * menu opens.
     */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    public void setSwipeDirectionDisable(int direction) {
        disabledSwipeDirection = direction;
    }

    public void setMenuListener(OnMenuListener listener) {
        menuListener = listener;
    }

    /**
     * Kept but never consulted, as this stub handles no swipes; in ResideMenu these views are left
     * out of the swipe gesture.
     */
    public void addIgnoredView(View v) {
        ignoredViews.add(v);
    }

    /** Moves the window's content into this view and puts this view into the window. */
    public void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (getParent() == decor) {
            return;
        }
        int index = 0;
        while (decor.getChildCount() > 0) {
            View child = decor.getChildAt(0);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            decor.removeViewAt(0);
            if (params != null) {
                addView(child, index, params);
            } else {
                addView(child, index);
            }
            index++;
        }
        decor.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes view the menu, replacing the previous one. */
    public void addMenuWithLayout(View view, int direction) {
        this.direction = direction;
        menuHolder.removeAllViews();
        menuHolder.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the menu at once, with none of ResideMenu's scaling animation of the content, and
     * calls the listener immediately.
     */
    public void openMenu(int direction) {
        this.direction = direction;
        opened = true;
        menuHolder.setVisibility(View.VISIBLE);
        menuHolder.bringToFront();
        if (menuListener != null) {
            menuListener.openMenu();
        }
    }

    public void closeMenu() {
        opened = false;
        menuHolder.setVisibility(View.GONE);
        if (menuListener != null) {
            menuListener.closeMenu();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /** Every touch goes on to the views; the menu, when shown, is on top. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }
}
