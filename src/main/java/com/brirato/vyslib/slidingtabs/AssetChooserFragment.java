/*
 * Shows a grid of asset thumbnails for one tab, built from the arguments that
 * AssetTabPagerAdapter.getItem sets: tabid, paths and overlays. The host activity becomes the
 * listener in onAttach, and each tap passes the cell position together with the tab id, so one
 * listener can serve every tab.
 */
package com.brirato.vyslib.slidingtabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.BitmapGridAdapter;
import com.brirato.vyslib.R;

/**
 * A grid of one tab's asset images. A tap reports the image's index and the tab to the host
 * activity.
 */
public final class AssetChooserFragment extends Fragment
{
    public interface OnAssetSelectedListener
    {
        void onAssetSelected(int assetIndex, int tabIndex);
    }

    private final int cellSize = 75; // dp
    private OnAssetSelectedListener listener;

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        // A host that doesn't implement OnAssetSelectedListener fails here with a
        // ClassCastException, at attach time rather than at the first tap.
        listener = (OnAssetSelectedListener) context;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.tab_imagechooser, container, false);
        final Bundle args = getArguments();
        final int tabId = args.getInt("tabid");
        final GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        // The column width comes from the same dp size that is given to the adapter, so each
        // column fits one cell.
        gridview.setColumnWidth((int) AppUtils.dpToPx(cellSize, getResources()));
        gridview.setAdapter(new BitmapGridAdapter(rootView.getContext(), args.getStringArray("paths"), args.getIntArray("overlays"),
                cellSize, cellSize, ImageView.ScaleType.FIT_CENTER));
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id)
            {
                // tabId is read once, when the view is made, and captured by the click handler.
                listener.onAssetSelected(position, tabId);
            }
        });
        return rootView;
    }
}
