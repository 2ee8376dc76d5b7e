// Stand-in for MaterialFancyButton (com.rilixtech.materialfancybutton), which no registry here serves: only what this app calls.
package com.rilixtech.materialfancybutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/** A plain clickable button; android:text from the layout is shown by Button itself. */
public class MaterialFancyButton extends Button {
    public MaterialFancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
