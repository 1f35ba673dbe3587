/*
 * Intercepts the back key by replacing an activity window's Window.Callback with a dynamic proxy
 * whose handler is a BackPressHandler. getInstance installs the proxy once per window and finds
 * the same handler again by inspecting the current callback, so the listener belongs to the window
 * and survives repeated calls. Every callback method goes through invoke, which either consumes a
 * back key event or forwards the call to the original callback.
 */
package com.mileren.wrapper;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Back key handling of an activity.
 */
public class BackNavigation {

    /**
     * Sits in front of the activity's window callback: a back key goes to the listener first, and
     * only reaches the activity (onKeyDown, onBackPressed) when the listener does not handle it.
     */
    public static class BackPressHandler implements InvocationHandler {

        public interface Callback {
            /** Returns true when the back press is handled here and must not reach the activity. */
            boolean handleBackPress();
        }

        /**
         * The window's callback before wrapping, normally the activity; every forwarded call goes
         * to it.
         */
        private final Window.Callback target;
        /**
         * Null lets every back key pass through; a later setListener replaces the previous
         * listener.
         */
        private Callback listener;

        private BackPressHandler(Window.Callback target) {
            this.target = target;
        }

        /**
         * The handler of the activity's window, put in front of its callback on the first call.
         */
        public static synchronized BackPressHandler getInstance(Activity activity) {
            Window window = activity.getWindow();
            Window.Callback callback = window.getCallback();
            // If the callback is a proxy with some other handler, this check fails and a second
            // proxy is put in front of it.
            if (Proxy.isProxyClass(callback.getClass())
                    && Proxy.getInvocationHandler(callback) instanceof BackPressHandler) {
                return (BackPressHandler) Proxy.getInvocationHandler(callback);
            }
            BackPressHandler handler = new BackPressHandler(callback);
            window.setCallback((Window.Callback) Proxy.newProxyInstance(
                    Window.Callback.class.getClassLoader(),
                    new Class<?>[]{Window.Callback.class},
                    handler));
            return handler;
        }

        public void setListener(Callback listener) {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The key action is not checked, so the listener is asked on both ACTION_DOWN and
            // ACTION_UP of a back key, and returning true consumes each one.
            if ("dispatchKeyEvent".equals(method.getName())
                    && ((KeyEvent) args[0]).getKeyCode() == KeyEvent.KEYCODE_BACK
                    && listener != null && listener.handleBackPress()) {
                return true;
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper, so the caller sees the exception thrown by the
                // original callback itself.
                throw e.getCause();
            }
        }
    }
}
