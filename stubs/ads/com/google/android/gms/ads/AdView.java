/*
 * Stand-in for the ad service's AdView, which no registry here serves: a plain view that the
 * layouts can hold. loadAd shows a placeholder banner instead of fetching an ad; destroy clears it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends TextView here; the real AdView is a ViewGroup.
 */
public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Advertisement");
    }

    public void destroy() {
        setText("");
    }
}
