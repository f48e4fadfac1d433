// Stand-in for the ads SDK's AdSize: a width and height in dp; nothing is fetched from a network.
package com.google.android.gms.ads;

public class AdSize {
    /** Full width, automatic height, as in the SDK (-1, -2). */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Here the size is simply the given width and the maximum height. */
    public static AdSize getInlineAdaptiveBannerAdSize(int widthDp, int maxHeightDp) {
        return new AdSize(widthDp, maxHeightDp);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
