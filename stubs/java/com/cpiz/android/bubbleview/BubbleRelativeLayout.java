// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry here serves: only what this app calls.
package com.cpiz.android.bubbleview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The popup's bubble container; here a plain RelativeLayout (no arrow drawn). */
public class BubbleRelativeLayout extends RelativeLayout {
    public BubbleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
