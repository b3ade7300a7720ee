package unnamed;

import android.view.View;

/** A view's corners as they are animated, with how often each corner was written. */
public final class PointHolder {
    public final View view;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int topLeftCalls;
    public int bottomRightCalls;

    public PointHolder(View view) {
        this.view = view;
    }
}
