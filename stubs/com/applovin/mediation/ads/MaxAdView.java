/*
 * Stand-in for AppLovin's banner view (com.applovin.mediation.ads.MaxAdView), an ad service that
 * is not rebuilt here. It is an empty view that shows no ads; nothing in this version creates one.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

public class MaxAdView extends View {
    private boolean refreshing;

    public MaxAdView(Context context) {
        super(context);
    }

    public void startAutoRefresh() {
        refreshing = true;
    }

    public void stopAutoRefresh() {
        refreshing = false;
    }

    public void destroy() {
        refreshing = false;
    }
}
