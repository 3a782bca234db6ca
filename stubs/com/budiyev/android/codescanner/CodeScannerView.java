// Stand-in for com.budiyev.android.codescanner.CodeScannerView of the code-scanner library, which no
// registry here serves. The real one shows the camera preview; this one is a plain View.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view a CodeScanner shows its preview in, inflated from a layout. */
public class CodeScannerView extends View {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
