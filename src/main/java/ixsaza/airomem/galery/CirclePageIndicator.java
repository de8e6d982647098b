/*
 * Draws a centred row of dots, one per page of the bound ViewPager's adapter, and fills the
 * current page's dot in its own colour. It becomes the pager's page-change listener, keeps
 * currentPage in step through onPageSelected and setCurrentItem, and hands each callback on to the
 * optional listener. A page or data change only invalidates, and onDraw reads the page count from
 * the adapter afresh.
 */
package ixsaza.airomem.galery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle per page of the bound pager in a row, the current page in a stronger colour.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Four density-independent pixels converted to pixels: at density 2 the radius is 8.
        radius = 4 * getResources().getDisplayMetrics().density;
        pageFill.setColor(0xFFBDBDBD);
        currentFill.setColor(0xFF3F51B5);
    }

    @Override
    public void setViewPager(ViewPager view) {
        viewPager = view;
        // The pager keeps a single listener this way, so other code hears page changes only
        // through setOnPageChangeListener here.
        viewPager.setOnPageChangeListener(this);
        // Read now so the first draw marks the right dot before any page change.
        currentPage = view.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        // viewPager is null until setViewPager, so a pager must be bound first.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The diameter rounded up, plus vertical padding: radius 8 gives 16 plus padding, and
        // resolveSize keeps within an exact or at-most spec.
        int height = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw until a pager with an adapter is bound.
        int count = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        // Centres are three radii apart, which leaves one radius of gap between neighbours.
        float step = 3 * radius;
        // Centres the row on the full width and ignores side padding: width 300, radius 8 and
        // count 3 give step 24 and x = (300 - 48) / 2 = 126, so the centres fall at 126, 150 and
        // 174.
        float x = (getWidth() - (count - 1) * step) / 2;
        float y = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, radius, i == currentPage ? currentFill : pageFill);
        }
    }
}
