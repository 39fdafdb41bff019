/*
 * Shows one tab's eyes as a grid of thumbnails and reports taps to the hosting activity. onAttach
 * stores the activity as the listener before onCreateView builds the grid from the arguments
 * bundle. Each click then passes the tapped position and this fragment's tab id back to that
 * listener.
 */
package com.brirato.niceeyesfree.chooser;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.brirato.niceeyesfree.R;
import com.brirato.vyslib.AppUtils;

public final class ImageChooserFragment extends Fragment {

	/**
	 * Read from the arguments in onCreateView. The click handler reads this field rather than a
	 * local copy.
	 */
	int tabId = 0;
    
    public interface OnImageSelectedListener {
        public void onImageSelected(int imageIndex, int tabId);
    }
    
    OnImageSelectedListener listener;

    @Override
    public void onAttach(Activity activity)  {
        super.onAttach(activity);
        try {
        	listener = (OnImageSelectedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name, so a host that lacks the interface fails when the
            // fragment attaches rather than on the first tap.
            throw new ClassCastException(activity.toString() + " must implement OnImageSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_imagechooser, container, false);
        
        Bundle args = getArguments();
        // These keys must match the ones TabPagerAdapter.getItem writes. getInt returns 0 for a
        // missing key.
        tabId = args.getInt("tabid");
        int viewWidth = args.getInt("vieww");
        int viewHeight = args.getInt("viewh");
        args.getBoolean("puser");
        ImageView.ScaleType scale = ImageView.ScaleType.FIT_CENTER;
        
        GridView gridview = (GridView) rootView.findViewById(R.id.gridview);
        // The column width is converted from dp with the same helper the adapter uses for its
        // cells, so columns and cells match.
        gridview.setColumnWidth((int)AppUtils.dpToPx(viewWidth, rootView.getContext().getResources()));
        gridview.setAdapter(new ImageGridAdapter(rootView.getContext(), tabId, viewWidth, viewHeight, scale));
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position equals the eye's index in the tab's category, because the adapter
                // builds one cell per eye in category order.
                listener.onImageSelected(position, tabId);
            }
        });
        
        return rootView;
    }
    
}
