/*
 * Builds a grid of eye template images for one tab: the tab index in the arguments picks a row of
 * EYES, the grid shows those raw resources as 100 by 100 tiles, and a tap passes the tapped
 * resource id to the hosting ActivityEyePicker.
 */
package com.brirato.niceeyesfree;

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

/**
 * One tab of ActivityEyePicker: a grid of the eye templates of the type in the "eyetype"
 * argument. A tap hands the template's raw resource id back through finishWithEye.
 */
public class EyeFragment extends Fragment {
    // Natural, Flags, Bright, Special, Cats: the tab order of ActivityEyePicker
    static final int[][] EYES = {
            { R.raw.eye_soft2_blue, R.raw.eye_soft2_green, R.raw.eye_soft2_red },
            { R.raw.eye_flag_usa },
            { R.raw.eye_soft2_tt4 },
            { R.raw.eye_special_fire },
            { R.raw.eye_cat_green } };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null argument bundle throws here, and an eyetype outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        final int[] eyes = EYES[getArguments().getInt("eyetype")];
        GridView grid = new GridView(getActivity());
        // AUTO_FIT with a 100 dp column width fits as many columns as the screen allows.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) AppUtils.dpToPx(100, getResources()));
        grid.setAdapter(new BitmapGridAdapter(getActivity(), eyes, null, 100, 100, ImageView.ScaleType.CENTER_CROP));
        // The cast requires the fragment to be hosted by ActivityEyePicker.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((ActivityEyePicker) getActivity()).finishWithEye(eyes[position]);
            }
        });
        return grid;
    }
}
