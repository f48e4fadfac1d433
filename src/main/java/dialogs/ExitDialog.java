/*
 * Builds its whole layout in code, with no title bar: a message above a row holding a cancel
 * button and an exit button. The exit button dismisses the dialog first and then calls onExit,
 * which subclasses can override; by default it finishes the activity.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import resources.StringRes;

/**
 * Asks "Exit the app?". The exit button closes the dialog and calls onExit; cancel only closes it.
 */
public class ExitDialog extends Dialog {

    private final Activity activity;

    public ExitDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Must come before setContentView, which Android requires when requesting window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels; at a density of 2.0 this is 32.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        TextView message = new TextView(activity);
        message.setText(StringRes.exitMessage);
        message.setTextSize(18);
        content.addView(message);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button(android.R.string.cancel, v -> dismiss()));
        buttons.addView(button(StringRes.exitButton, v -> {
            // The dialog closes before onExit runs, so its window is gone before the activity
            // finishes.
            dismiss();
            onExit();
        }));
        content.addView(buttons);
        setContentView(content);
    }

    /**
     * Finishes the activity the dialog was shown over.
     */
    public void onExit() {
        activity.finish();
    }

    /**
     * Each button is made with the activity as its context and added in the order cancel, then
     * exit.
     */
    private Button button(int text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
