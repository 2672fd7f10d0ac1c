/*
 * Keeps the settings in package fields that BubbleShowCase reads; every show() call makes and
 * shows a new bubble.
 */
package com.elconfidencial.bubbleshowcase;

import android.app.Activity;
import android.graphics.Color;

/**
 * Stand-in for the tutorial bubbles' library (not served by any registry here): collects what a
 * bubble shows, then puts it on the activity's window with show().
 */
public class BubbleShowCaseBuilder {

    final Activity activity;
    String title = "", description = "";
    int backgroundColor = Color.DKGRAY, textColor = Color.WHITE;
    int titleTextSize = 20, descriptionTextSize = 14;
    BubbleShowCase.ArrowPosition arrowPosition;
    BubbleShowCaseListener listener;

    public BubbleShowCaseBuilder(Activity activity) {
        this.activity = activity;
    }

    public BubbleShowCaseBuilder title(String title) {
        this.title = title;
        return this;
    }

    public BubbleShowCaseBuilder description(String description) {
        this.description = description;
        return this;
    }

    public BubbleShowCaseBuilder backgroundColor(int color) {
        this.backgroundColor = color;
        return this;
    }

    public BubbleShowCaseBuilder textColor(int color) {
        this.textColor = color;
        return this;
    }

    public BubbleShowCaseBuilder titleTextSize(int sp) {
        this.titleTextSize = sp;
        return this;
    }

    public BubbleShowCaseBuilder descriptionTextSize(int sp) {
        this.descriptionTextSize = sp;
        return this;
    }

    public BubbleShowCaseBuilder arrowPosition(BubbleShowCase.ArrowPosition arrowPosition) {
        this.arrowPosition = arrowPosition;
        return this;
    }

    public BubbleShowCaseBuilder listener(BubbleShowCaseListener listener) {
        this.listener = listener;
        return this;
    }

    public BubbleShowCase show() {
        BubbleShowCase bubble = new BubbleShowCase(this);
        bubble.show();
        return bubble;
    }
}
