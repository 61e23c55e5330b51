/*
 * Stand-in for the code-scanner library com.budiyev.android.codescanner, which no package
 * registry reachable here serves. Only the members the app calls. It uses no camera: the
 * decoded frames come from whoever plays the camera (a test or a try), see CodeScanner.decode.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/** The camera view placed in layouts: a dark block with the word "Камера". */
public class CodeScannerView extends TextView {

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(33, 33, 33));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("Камера");
    }
}
