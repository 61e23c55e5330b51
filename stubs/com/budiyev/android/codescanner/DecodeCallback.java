/*
 * Stand-in for the code-scanner library com.budiyev.android.codescanner, which no package
 * registry reachable here serves. Only the members the app calls. It uses no camera: the
 * decoded frames come from whoever plays the camera (a test or a try), see CodeScanner.decode.
 */
package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/** Receives a decoded code; called on a background (decoder) thread. */
public interface DecodeCallback {

    void onDecoded(Result result);
}
