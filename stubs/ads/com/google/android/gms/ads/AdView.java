/*
 * Stand-in for the ad service's banner view (no ad SDK is run here): once an ad is asked for it
 * shows a plain "Ad" placeholder; pause and destroy stop showing it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.DKGRAY);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }

    public void pause() {
    }

    public void destroy() {
        setText(null);
    }
}
