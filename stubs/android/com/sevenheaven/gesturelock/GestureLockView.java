// Stand-in for the GestureLock library's block view (com.sevenheaven.gesturelock), which no Maven
// repository serves; written from this app's callers only.
package com.sevenheaven.gesturelock;

import android.content.Context;
import android.view.View;

/**
 * One block of a GestureLock grid. The grid marks a block picked with setSelected(true).
 */
public abstract class GestureLockView extends View {
    public GestureLockView(Context context) {
        super(context);
    }
}
