package unnamed;

import android.media.Ringtone;

/** The tone that is playing as a preview, if any. */
public final class RingtoneHolder {
    public static volatile Ringtone current;
}
