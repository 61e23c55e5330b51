/*
 * Stand-in for the code-scanner library com.budiyev.android.codescanner, which no package
 * registry reachable here serves. Only the members the app calls. It uses no camera: the
 * decoded frames come from whoever plays the camera (a test or a try), see CodeScanner.decode.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.Result;

/**
 * The scanner bound to a CodeScannerView. There is no camera, so the frame a camera would have
 * decoded is handed in with {@link #decode(Result)}: while the preview is started it goes to the
 * kept DecodeCallback on a background thread, as a real decoder reports, and the preview stops
 * (single scan, the library default) until startPreview is called again. With the preview
 * stopped or released, or no callback set, the frame is dropped, as a camera that is off sees
 * nothing.
 */
public class CodeScanner {

    private volatile DecodeCallback decodeCallback;
    private volatile boolean previewActive;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
        previewActive = true;
    }

    public void stopPreview() {
        previewActive = false;
    }

    /** Stops the preview; there is no camera to let go of. */
    public void releaseResources() {
        previewActive = false;
    }

    /** Plays the camera: hands one decoded frame to the callback if the preview is running. */
    public void decode(final Result frame) {
        final DecodeCallback callback = decodeCallback;
        if (!previewActive || callback == null) {
            return;
        }
        previewActive = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onDecoded(frame);
            }
        }).start();
    }
}
