/*
 * Contract for a page indicator that binds to a ViewPager, receives its page-change events and
 * accepts a separate page-change listener.
 */
package ixsaza.airomem.galery;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {
    
    void setViewPager(ViewPager view);
    
    void setViewPager(ViewPager view, int initialPosition);
    
    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
