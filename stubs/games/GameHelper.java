// Stand-in for the games sign-in service: never signed in (setLoggedIn only keeps the saved flag);
// nothing is fetched from a network.
package games;

import android.app.Activity;
import android.content.Intent;

public class GameHelper {
    private boolean loggedIn;
    private boolean debugLogging;
    private GameHelperListener listener;

    public GameHelper(Activity activity, int clientType) {
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public boolean isSignedIn() {
        return false;
    }

    /** Keeps the saved sign-in flag; it does not sign in. */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public void setListener(GameHelperListener listener) {
        this.listener = listener;
    }

    public interface GameHelperListener {
    }
}
