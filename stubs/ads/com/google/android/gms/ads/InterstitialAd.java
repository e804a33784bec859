/*
 * Stand-in for the ad service's full-screen ad (no ad SDK is run here): a loaded ad shows as a
 * plain dialog saying "Ad", once per load.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public final class InterstitialAd {

    private final Context context;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(400);
        Dialog dialog = new Dialog(context);
        dialog.setContentView(text);
        dialog.show();
    }
}
