package com.privilia.ads.sdk;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * In a full-screen activity, adjustResize does not resize the content when the soft keyboard
 * shows: this sizes the content view to the visible frame instead.
 */
final class AndroidBug5497Workaround {
    private final View child;
    private int usableHeightPrevious;

    static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        child.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChild);
    }

    private void resizeChild() {
        Rect frame = new Rect();
        child.getWindowVisibleDisplayFrame(frame);
        int usableHeight = frame.bottom;
        if (usableHeight == usableHeightPrevious) {
            return;
        }
        int fullHeight = child.getRootView().getHeight();
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // A frame shorter by more than a quarter of the screen means the keyboard is up.
        params.height = fullHeight - usableHeight > fullHeight / 4 ? usableHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        child.requestLayout();
        usableHeightPrevious = usableHeight;
    }
}
