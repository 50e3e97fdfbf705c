/*
 * Stand-in for androidx.camera's PreviewView, which no registry here serves. The camera is a
 * device this host lacks; the view is a plain frame the recorder layout can hold.
 */
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Shows nothing, unlike CameraX's PreviewView, which displays the camera stream.
 */
public class PreviewView extends FrameLayout {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
