// Stand-in for BubbleView (com.cpiz.android.bubbleview), which no registry here serves: only what this app calls.
package com.cpiz.android.bubbleview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/** A focusable wrap-content popup (dismissed by touching outside) shown next to an anchor. */
public class BubblePopupWindow extends PopupWindow {
    public BubblePopupWindow(View contentView, BubbleRelativeLayout bubbleView) {
        super(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /** Shows the popup centred on the anchor, below it (pos vertical 2) or above it, marginV away. */
    public void showArrowTo(View anchor, RelativePos pos, int marginH, int marginV) {
        View content = getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = (anchor.getWidth() - content.getMeasuredWidth()) / 2 + marginH;
        int y = pos.vertical == 2 ? marginV : -(anchor.getHeight() + content.getMeasuredHeight() + marginV);
        showAsDropDown(anchor, x, y);
    }
}
