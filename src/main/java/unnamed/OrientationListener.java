package unnamed;

import android.view.OrientationEventListener;

import com.elvidex.whatsavy.MainActivity;

/** Records the orientation it is given in the activity's lastOrientation. */
public final class OrientationListener extends OrientationEventListener {
    public final MainActivity activity;

    public OrientationListener(MainActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        activity.lastOrientation = orientation;
    }
}
