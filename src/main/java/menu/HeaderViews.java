package menu;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The side menu header's views, filled in by BaseActivity.
 */
public class HeaderViews {
    public View root;
    public TextView titleView;
    public ImageView iconView;
}
