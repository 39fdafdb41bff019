/*
 * Draws a horizontally scrolling row of text tabs, one per page of a ViewPager's adapter, inside
 * this scroll view's single child, TabStrip. setViewPager builds the tabs once and hooks the
 * pager, so a page change redraws the indicator and scrolls the selected tab toward the centre. A
 * tab click sets the pager's page. The strip's onDraw reads the pager's current item and the
 * colorizer to paint the indicator.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.vyslib.AppUtils;

/**
 * A row of tab titles for a ViewPager, with an indicator under the current page. A tap on a title
 * turns the pager to that page, and the row follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView
{
    public interface TabColorizer
    {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    /**
     * Read only while setViewPager builds the tabs, like textColorResId, so both must be set
     * before that call to take effect.
     */
    private boolean distributeEvenly = false;
    private TabColorizer tabColorizer = null;
    private int textColorResId = 0;
    private ViewPager viewPager;

    public SlidingTabLayout(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the visible width, which gives weighted
        // tabs room to share.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(final boolean distributeEvenly)
    {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(final TabColorizer tabColorizer)
    {
        this.tabColorizer = tabColorizer;
        // Only the strip draws the indicator, so only the strip needs redrawing.
        tabStrip.invalidate();
    }

    /**
     * Takes the colour's resource id.
     */
    public void setTextColor(final int colorResId)
    {
        textColorResId = colorResId;
    }

    public void setViewPager(final ViewPager pager)
    {
        // Old tabs are removed first, so calling this again rebuilds the row from the new pager.
        tabStrip.removeAllViews();
        viewPager = pager;
        if (pager == null)
            return;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                tabStrip.invalidate();
                final View tab = tabStrip.getChildAt(position);
                // Centres the tab: with a width of 400, a tab at left 600 and width 100 scrolls to
                // 600 - 150 = 450, leaving 150 on each side; the scroll view clamps targets that
                // fall before the start.
                if (tab != null)
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
        // The pager must already have its adapter, because the tab count and titles come from it.
        final PagerAdapter adapter = pager.getAdapter();
        final int padding = (int) AppUtils.dpToPx(12, getResources());
        for (int i = 0; i < adapter.getCount(); i++)
        {
            final TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            if (textColorResId != 0)
                tab.setTextColor(getResources().getColor(textColorResId));
            final int position = i;
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    viewPager.setCurrentItem(position);
                }
            });
            // With weight 1, each tab takes an equal share of the strip's spare width.
            if (distributeEvenly)
                tabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
            else
                tabStrip.addView(tab);
        }
    }

    private final class TabStrip extends LinearLayout
    {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight = (int) AppUtils.dpToPx(3, getResources());

        TabStrip(final Context context)
        {
            super(context);
            // A LinearLayout skips onDraw by default; this turns it on so the indicator gets
            // painted.
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(final Canvas canvas)
        {
            super.onDraw(canvas);
            // Without a colorizer, no indicator is drawn.
            if (viewPager == null || tabColorizer == null)
                return;
            final int position = viewPager.getCurrentItem();
            final View tab = getChildAt(position);
            if (tab == null)
                return;
            indicatorPaint.setColor(tabColorizer.getIndicatorColor(position));
            // The indicator spans the current tab's left and right edges, along the bottom
            // indicatorHeight pixels of the strip.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
        }
    }
}
