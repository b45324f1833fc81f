/*
 * Stand-in for AppLovin's banner view (com.applovin.mediation.ads.MaxAdView), an ad service that
 * is not rebuilt here. It is an empty view that shows no ads; nothing in this version creates one.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

public class MaxAdView extends View {
    public MaxAdView(Context context) {
        super(context);
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
    }
}
