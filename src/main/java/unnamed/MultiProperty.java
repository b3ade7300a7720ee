/*
 * One android.util.Property class whose mode picks what it reads or writes. Modes 0 and 1 stage
 * the top-left and bottom-right corners on a PointHolder and push them to its view together. Modes
 * 2 to 4 set a view's bounds directly from a PointF, mode 5 is transition alpha as a Float, and
 * any other mode is the clip-bounds Rect. Only mode 5 and the clip-bounds mode return a value from
 * get.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Property;
import android.view.View;

public final class MultiProperty extends Property {
    public final int mode;

    public MultiProperty(int mode, Class valueType, String name) {
        super(valueType, name);
        this.mode = mode;
    }

    @Override
    public final Object get(Object obj) {
        // Modes 0 to 4 return null. They still cast the target, so an object of the wrong type
        // throws ClassCastException.
        switch (this.mode) {
            case 0:
                PointHolder holder = (PointHolder) obj;
                return null;
            case 1:
                PointHolder holder2 = (PointHolder) obj;
                return null;
            case 2:
                View view2 = (View) obj;
                return null;
            case 3:
                View view3 = (View) obj;
                return null;
            case 4:
                View view4 = (View) obj;
                return null;
            case 5:
                View view5 = (View) obj;
                return ViewPropertyHelper.impl.getTransitionAlpha(view5);
            default:
                View view = (View) obj;
                return view.getClipBounds();
        }
    }

    @Override
    public final void set(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                PointHolder holder = (PointHolder) obj;
                PointF pointF = (PointF) obj2;
                holder.getClass();
                holder.left = Math.round(pointF.x);
                int round = Math.round(pointF.y);
                holder.top = round;
                // Each corner call increments its own counter. Setting the top-left first gives 1
                // versus 0, so nothing is applied; the following bottom-right call makes 1 versus
                // 1 and applies all four edges at once.
                int i = holder.topLeftCalls + 1;
                holder.topLeftCalls = i;
                // Apply the bounds once both corners have been updated
                if (holder.bottomRightCalls == i) {
                    ViewPropertyHelper.setLeftTopRightBottom(holder.view, holder.left, round, holder.right, holder.bottom);
                    holder.topLeftCalls = 0;
                    holder.bottomRightCalls = 0;
                    return;
                }
                return;
            case 1:
                PointHolder holder2 = (PointHolder) obj;
                PointF pointF2 = (PointF) obj2;
                holder2.getClass();
                holder2.right = Math.round(pointF2.x);
                int round2 = Math.round(pointF2.y);
                holder2.bottom = round2;
                int i2 = holder2.bottomRightCalls + 1;
                holder2.bottomRightCalls = i2;
                // Mirror of mode 0, so the bottom-right corner may arrive either first or second.
                if (holder2.topLeftCalls == i2) {
                    ViewPropertyHelper.setLeftTopRightBottom(holder2.view, holder2.left, holder2.top, holder2.right, round2);
                    holder2.topLeftCalls = 0;
                    holder2.bottomRightCalls = 0;
                    return;
                }
                return;
            case 2:
                View view2 = (View) obj;
                PointF pointF3 = (PointF) obj2;
                // Moves the bottom-right corner and keeps the current left and top, so the size
                // changes.
                ViewPropertyHelper.setLeftTopRightBottom(view2, view2.getLeft(), view2.getTop(), Math.round(pointF3.x), Math.round(pointF3.y));
                return;
            case 3:
                View view3 = (View) obj;
                PointF pointF4 = (PointF) obj2;
                // Moves the top-left corner and keeps the current right and bottom, so the size
                // changes.
                ViewPropertyHelper.setLeftTopRightBottom(view3, Math.round(pointF4.x), Math.round(pointF4.y), view3.getRight(), view3.getBottom());
                return;
            case 4:
                View view4 = (View) obj;
                PointF pointF5 = (PointF) obj2;
                int round3 = Math.round(pointF5.x);
                int round4 = Math.round(pointF5.y);
                // Moves the view without resizing it: the point (10.6, 20.2) on a 100 by 50 view
                // gives the bounds 11, 20, 111, 70.
                ViewPropertyHelper.setLeftTopRightBottom(view4, round3, round4, view4.getWidth() + round3, view4.getHeight() + round4);
                return;
            case 5:
                View view5 = (View) obj;
                // The value has to be a Float, which is unboxed here.
                ViewPropertyHelper.impl.setTransitionAlpha(view5, ((Float) obj2).floatValue());
                return;
            default:
                View view6 = (View) obj;
                Rect rect = (Rect) obj2;
                view6.setClipBounds(rect);
                return;
        }
    }
}
