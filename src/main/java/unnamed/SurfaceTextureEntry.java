/*
 * Adapts a TextureRegistryEntry's SurfaceTexture into a TextureEntry that provides a Surface, a
 * buffer size and an id. The constructor installs a callback in the source's listener field.
 * getSurface creates the Surface lazily and recreates it while dirty is set. release drops both
 * the texture and the surface, so later getSurface calls return null.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public final class SurfaceTextureEntry implements TextureEntry {
    public final TextureRegistryEntry source;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public int width = 0;
    public int height = 0;
    /**
     * When true, the next getSurface releases the current Surface and builds a new one.
     */
    public boolean dirty = false;

    public SurfaceTextureEntry(TextureRegistryEntry source) {
        SurfaceTextureEntryCallback listener = new SurfaceTextureEntryCallback(this);
        this.source = source;
        this.surfaceTexture = source.textureWrapper.surfaceTexture();
        source.listener = listener;
    }

    @Override
    public long getId() {
        return this.source.id;
    }

    @Override
    public Surface getSurface() {
        SurfaceTexture surfaceTexture2 = this.surfaceTexture;
        // Null is reported once the texture is gone or released, before a Surface is built on
        // it.
        if (surfaceTexture2 == null || surfaceTexture2.isReleased()) {
            return null;
        }
        Surface surface2 = this.surface;
        if (surface2 == null || this.dirty) {
            if (surface2 != null) {
                // The old Surface is released before its replacement is built, so two Surfaces are
                // never held on one texture.
                surface2.release();
                this.surface = null;
            }
            this.surface = new Surface(this.surfaceTexture);
            this.dirty = false;
        }
        return this.surface;
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        SurfaceTexture surfaceTexture2 = this.surfaceTexture;
        if (surfaceTexture2 != null) {
            // Only the texture's default buffer size changes; an existing Surface is kept.
            surfaceTexture2.setDefaultBufferSize(width, height);
        }
    }

    @Override
    public void release() {
        this.surfaceTexture = null;
        Surface surface2 = this.surface;
        if (surface2 != null) {
            surface2.release();
            this.surface = null;
        }
    }
}
