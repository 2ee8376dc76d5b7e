// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry here serves: only what this app calls.
package com.cpiz.android.bubbleview;

/**
 * Where a popup goes relative to its anchor. Horizontal: 0 = centred on the anchor.
 * Vertical: 2 = below the anchor, anything else = above it.
 */
public class RelativePos {
    final int vertical;

    public RelativePos(int horizontal, int vertical) {
        this.vertical = vertical;
    }
}
