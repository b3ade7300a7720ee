/* Stand-in for Flutter's texture registry entry that a video or camera plugin draws into. */
package unnamed;

import android.view.Surface;

public interface TextureEntry {
    long getId();

    Surface getSurface();

    int getWidth();

    int getHeight();

    void setSize(int width, int height);

    void release();
}
