package startup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The startup message from the library's server, as a dialog with an OK button.
 */
public class LoadResult extends AlertDialog {

    LoadResult(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
    }
}
