/*
 * Watches the touches that pass into a RecyclerView and feeds them to a gesture detector. On a
 * completed single tap over a child, it looks up that child's adapter position and reports it.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports a tap on a RecyclerView item by its adapter position.
 */
public final class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
{
    public interface OnItemClickListener
    {
        void onItemClick(int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(final Context context, final OnItemClickListener listener)
    {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            // Returning true makes the detector's onTouchEvent report true for the up event that
            // finishes a tap, which is the signal tested below.
            @Override
            public boolean onSingleTapUp(final MotionEvent e) { return true; }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(final RecyclerView view, final MotionEvent e)
    {
        final View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e))
        {
            final int position = view.getChildAdapterPosition(child);
            // A child that is being removed, or is not yet bound, has no adapter position and is
            // skipped.
            if (position != RecyclerView.NO_POSITION)
                listener.onItemClick(position);
        }
        // Never intercepting leaves the touch stream to the RecyclerView and its children, so
        // scrolling and the item views keep working.
        return false;
    }

    @Override
    public void onTouchEvent(final RecyclerView view, final MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(final boolean disallowIntercept) {}
}
