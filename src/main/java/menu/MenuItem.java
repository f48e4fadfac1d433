package menu;

import android.content.Context;

import resources.IntegerRes;
import resources.StringRes;

/**
 * One row of the side menu: icon, label, whether the icon is shown and whether the row stands out.
 */
public final class MenuItem {

    final int icon;
    final CharSequence label;
    final boolean showIcon;
    final boolean highlighted;

    private MenuItem(Builder builder) {
        icon = builder.icon;
        label = builder.context.getText(builder.label);
        showIcon = builder.showIcon;
        highlighted = builder.highlighted;
    }

    public static class Builder {

        private final Context context;
        private final int icon;
        private final int label;
        private boolean showIcon;
        boolean highlighted;

        public Builder(Context context, int icon, int label) {
            this.context = context;
            this.icon = icon;
            this.label = label;
        }

        public Builder setShowIcon(boolean showIcon) {
            this.showIcon = showIcon;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }

    /**
     * The library's rate-us entry: "Rate us" with the rate icon, highlighted unless turned off.
     */
    public static class MenuItemBuilder extends Builder {

        private MenuItemBuilder(Context context) {
            super(context, IntegerRes.rateUsIcon, StringRes.rateUs);
            setShowIcon(true);
            highlighted = true;
        }

        public static MenuItemBuilder from(Context context) {
            return new MenuItemBuilder(context);
        }

        public MenuItemBuilder setHighlighted(boolean highlighted) {
            this.highlighted = highlighted;
            return this;
        }
    }
}
