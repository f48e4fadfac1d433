/*
 * Rows come from a SparseArray keyed by menu id. The array keeps its keys in ascending order, so
 * position i is the i-th smallest id and getItemId returns that id. getView builds or reuses a
 * plain TextView per row. add and refresh change the same array and then notify the list.
 */
package menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * The side menu's rows, in the order of their ids. A click on a row calls onItemClick with its id.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The caller's array is stored as given, so the adapter and its creator share it.
     */
    private final SparseArray<MenuItem> items;

    public MenuAdapter(Context context, SparseArray<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Called with the id of the clicked row; subclasses act on it.
     */
    public void onItemClick(int id) {
    }

    /**
     * Puts the item under id, replacing any item there.
     */
    public void add(int id, MenuItem item) {
        // An existing id is overwritten, so ids never repeat. A new id takes its sorted place:
        // with ids 1 and 3, adding 2 puts it at position 1.
        items.put(id, item);
        notifyDataSetChanged();
    }

    /**
     * Removes the row with this id.
     */
    public void refresh(int id) {
        // An id that is not present leaves the array unchanged, but the list is still notified.
        items.remove(id);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only TextViews are ever returned, so any recycled row can be reused.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MenuItem item = items.valueAt(position);
        final int id = items.keyAt(position);
        int padding = dp(16);
        // Every property is set on each call because a recycled row may still carry another item's
        // icon, style, background or listener.
        row.setPadding(padding, padding, padding, padding);
        row.setCompoundDrawablePadding(padding);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setText(item.label);
        Drawable icon = null;
        if (item.showIcon) {
            // mutate() means setting bounds here does not affect other users of the same drawable.
            // Bounds are required because setCompoundDrawablesRelative draws a drawable within its
            // own bounds.
            icon = ContextCompat.getDrawable(context, item.icon).mutate();
            icon.setBounds(0, 0, dp(24), dp(24));
        }
        row.setCompoundDrawablesRelative(icon, null, null, null);
        row.setTypeface(null, item.highlighted ? Typeface.BOLD : Typeface.NORMAL);
        // Highlighted rows get a fill with alpha 0x33, about 20% opaque; 0 clears any fill left
        // from a reused row.
        row.setBackgroundColor(item.highlighted ? 0x33FFC107 : 0);
        // The lambda captures the id, not the position, so the click still reports the right item
        // after rows shift.
        row.setOnClickListener(v -> onItemClick(id));
        return row;
    }

    private int dp(int value) {
        // Converts dp to pixels, rounding to the nearest pixel; at a density of 2.0, 24 dp becomes
        // 48.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
