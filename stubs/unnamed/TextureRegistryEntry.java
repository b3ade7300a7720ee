/*
 * Stand-in for an entry of Flutter's texture registry: its id, the SurfaceTexture it owns, and the
 * listener it runs when that texture's surface has to be rebuilt.
 */
package unnamed;

import android.graphics.SurfaceTexture;

public class TextureRegistryEntry {
    public static class TextureWrapper {
        public final SurfaceTexture texture;

        public TextureWrapper(SurfaceTexture texture) {
            this.texture = texture;
        }

        public SurfaceTexture surfaceTexture() {
            return texture;
        }
    }

    public final long id;
    public final TextureWrapper textureWrapper;
    public Runnable listener;

    public TextureRegistryEntry(long id, SurfaceTexture texture) {
        this.id = id;
        this.textureWrapper = new TextureWrapper(texture);
    }
}
