/*
 * The Builder collects a context, an icon id, a text id and optional colours. build() resolves the
 * drawable and the text once, so a built config keeps those values. Without setters, the
 * background is transparent and the text is black.
 */
package menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * What the side menu's header shows: icon, title and colours.
 */
public final class HeaderConfig {

    private final Drawable icon;
    private final CharSequence text;
    private final int backgroundColor;
    private final int textColor;

    private HeaderConfig(Builder builder) {
        // Both resources are looked up here in the constructor, so a bad icon or text id fails
        // when build() is called, not when the header is shown.
        icon = ContextCompat.getDrawable(builder.context, builder.iconRes);
        text = builder.context.getText(builder.textRes);
        backgroundColor = builder.backgroundColor;
        textColor = builder.textColor;
    }

    public Drawable getIcon() {
        return icon;
    }

    public CharSequence getText() {
        return text;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    /**
     * No size is ever set here, so this is always -1: the header keeps its layout's text size.
     */
    public float getTextSize() {
        return -1;
    }

    public static class Builder {

        private final Context context;
        private final int iconRes;
        private final int textRes;
        /**
         * These defaults apply only when the matching setter is never called.
         */
        private int backgroundColor = Color.TRANSPARENT;
        private int textColor = Color.BLACK;

        /**
         * The context is used only when build() resolves the resources.
         */
        public Builder(Context context, int iconRes, int textRes) {
            this.context = context;
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        /**
         * Each setter returns the same builder, so calls can be chained before build().
         */
        public Builder setBackgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public HeaderConfig build() {
            return new HeaderConfig(this);
        }
    }
}
