/*
 * Tap callbacks; these stubs never call onTargetClick.
 */
package com.elconfidencial.bubbleshowcase;

/**
 * Stand-in for the tutorial bubbles' library (not served by any registry here): what a bubble
 * reports when it or its parts are tapped.
 */
public interface BubbleShowCaseListener {

    void onTargetClick(BubbleShowCase bubbleShowCase);

    void onCloseActionImageClick(BubbleShowCase bubbleShowCase);

    void onBubbleClick(BubbleShowCase bubbleShowCase);

    void onBackgroundDimClick(BubbleShowCase bubbleShowCase);
}
