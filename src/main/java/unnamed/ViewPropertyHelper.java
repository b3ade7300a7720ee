/*
 * Forwards layout bounds and transition alpha straight to View methods. A shared instance serves
 * the alpha methods, while setting the bounds is static.
 */
package unnamed;

import android.view.View;

public class ViewPropertyHelper {
    public static final ViewPropertyHelper impl = new ViewPropertyHelper();

    public static void setLeftTopRightBottom(View view, int left, int top, int right, int bottom) {
        view.setLeftTopRightBottom(left, top, right, bottom);
    }

    public float getTransitionAlpha(View view) {
        return view.getTransitionAlpha();
    }

    public void setTransitionAlpha(View view, float alpha) {
        view.setTransitionAlpha(alpha);
    }
}
