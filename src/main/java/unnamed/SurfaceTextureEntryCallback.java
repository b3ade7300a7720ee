package unnamed;

/** Run by the texture registry when the entry's surface must be rebuilt. */
public final class SurfaceTextureEntryCallback implements Runnable {
    public final SurfaceTextureEntry entry;

    public SurfaceTextureEntryCallback(SurfaceTextureEntry entry) {
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.dirty = true;
    }
}
