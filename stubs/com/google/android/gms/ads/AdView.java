// Stand-in for the ads SDK's AdView: a BaseAdView (every load reports no fill); nothing is fetched from a network.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
