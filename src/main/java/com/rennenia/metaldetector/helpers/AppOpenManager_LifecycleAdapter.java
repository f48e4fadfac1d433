/*
 * Forwards process lifecycle events to an AppOpenManager, and only a non-onAny ON_START event
 * leads to onStart. When a MethodCallsLogger is passed, its approveCall check with type 1 decides
 * whether the call is made, which guards against calling onStart twice for one event.
 */
package com.rennenia.metaldetector.helpers;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenManager_LifecycleAdapter implements GeneratedAdapter {
    final com.rennenia.metaldetector.helpers.AppOpenManager mReceiver;

    AppOpenManager_LifecycleAdapter(com.rennenia.metaldetector.helpers.AppOpenManager receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No receiver method is bound to ON_ANY, so onAny dispatches do nothing.
        if (onAny) {
        } else {
            if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onStart", 1)) {
                    mReceiver.onStart();
                }
            }

        }
    }
}
