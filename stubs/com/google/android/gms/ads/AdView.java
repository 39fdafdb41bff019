// Stand-in for Google Mobile Ads' banner AdView (an ad service is not rebuilt here): an empty view
// that never shows an ad, so it takes no room.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) { super(context); }
    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }
    /**
     * Always measures 0 by 0; the real banner takes its ad's height.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) { setMeasuredDimension(0, 0); }
    public void setAdSize(AdSize size) {}
    public void setAdUnitId(String id) {}
    public void loadAd(AdRequest request) {}
    public void pause() {}
    public void resume() {}
    public void destroy() {}
}
