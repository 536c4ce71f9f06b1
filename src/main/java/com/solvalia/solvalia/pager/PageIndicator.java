package com.solvalia.solvalia.pager;

import android.support.v4.view.ViewPager;

/**
 * A PageIndicator is responsible to show an visual indicator on the total views
 * and the current view.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Implementations also get the pager callbacks, since this extends
     * ViewPager.OnPageChangeListener.
     */
    public abstract void setViewPager(ViewPager view);

    public abstract void setViewPager(ViewPager view, int initialPosition);

    public abstract void setCurrentItem(int item);

    public abstract void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    public abstract void notifyDataSetChanged();

}
