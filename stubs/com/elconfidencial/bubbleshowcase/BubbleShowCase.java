/*
 * Builds the bubble's views when show runs, adding a dim layer with a box to the window's decor
 * view; dismiss removes that layer.
 */
package com.elconfidencial.bubbleshowcase;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the tutorial bubbles' library (not served by any registry here): a dimmed layer
 * over the activity's window holding a box with the title, the description and a close control.
 * Tapping close removes the bubble and calls onCloseActionImageClick, tapping the box calls
 * onBubbleClick and tapping the dim calls onBackgroundDimClick.
 */
public class BubbleShowCase {

    public enum ArrowPosition {TOP}

    private final BubbleShowCaseBuilder builder;
    private FrameLayout dim;

    BubbleShowCase(BubbleShowCaseBuilder builder) {
        this.builder = builder;
    }

    void show() {
        dim = new FrameLayout(builder.activity);
        dim.setBackgroundColor(Color.argb(150, 0, 0, 0));
        dim.setOnClickListener(v -> {
            if (builder.listener != null) builder.listener.onBackgroundDimClick(this);
        });

        LinearLayout box = new LinearLayout(builder.activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(builder.backgroundColor);
        int padding = (int) (16 * builder.activity.getResources().getDisplayMetrics().density);
        box.setPadding(padding, padding, padding, padding);
        box.setOnClickListener(v -> {
            if (builder.listener != null) builder.listener.onBubbleClick(this);
        });

        TextView close = text("Close", builder.descriptionTextSize);
        close.setGravity(Gravity.END);
        close.setOnClickListener(v -> {
            dismiss();
            if (builder.listener != null) builder.listener.onCloseActionImageClick(this);
        });
        box.addView(close);
        box.addView(text(builder.title, builder.titleTextSize));
        box.addView(text(builder.description, builder.descriptionTextSize));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                builder.arrowPosition == ArrowPosition.TOP ? Gravity.TOP : Gravity.CENTER);
        params.setMargins(padding, padding * 4, padding, padding * 4);
        dim.addView(box, params);
        ((ViewGroup) builder.activity.getWindow().getDecorView()).addView(dim,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private TextView text(String text, int sp) {
        TextView view = new TextView(builder.activity);
        view.setText(text);
        view.setTextColor(builder.textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return view;
    }

    public void dismiss() {
        if (dim != null && dim.getParent() != null) {
            ((ViewGroup) dim.getParent()).removeView(dim);
        }
    }
}
