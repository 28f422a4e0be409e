// Stand-in for the code-scanner library's camera view (not served here; there is no camera). The
// camera's part is previewFrame: whoever plays the camera (the README's start command) hands it
// each preview frame as ARGB pixels, and the scanner attached to the view decodes it.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The viewfinder's size; the stand-in decodes the whole frame. */
    public void setFrameSize(float frameSize) {
    }

    public void previewFrame(int width, int height, int[] argb) {
        if (scanner != null) {
            scanner.decode(width, height, argb);
        }
    }
}
