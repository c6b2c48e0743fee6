package com.lordanex.lordanex;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the window's visible area and tells Qt the keyboard's height in pixels when it changes.
 */
public class KeyboardHeightProvider {
    private final View root;
    private int keyboardHeight = 0;

    private final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            root.getWindowVisibleDisplayFrame(r);
            int screenHeight = root.getRootView().getHeight();
            int height = screenHeight - r.bottom;
            // A small gap below the visible area is the navigation bar, not a keyboard.
            if (height < screenHeight / 4)
                height = 0;
            if (height != keyboardHeight) {
                keyboardHeight = height;
                if (MainActivity.qt)
                    NativeFunctions.setKeyboardHeight(height);
            }
        }
    };

    public KeyboardHeightProvider(Activity activity) {
        root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    public void close() {
        root.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
