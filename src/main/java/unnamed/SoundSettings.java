package unnamed;

/** One kind's saved sound settings: tone is "app:NAME", "device" or "silent". */
public final class SoundSettings {
    public final String tone;
    public final String uri;
    public final String vibration;
    public final boolean popup;
    public final int rev;

    public SoundSettings(String tone, String uri, String vibration, boolean popup, int rev) {
        this.tone = tone;
        this.uri = uri;
        this.vibration = vibration;
        this.popup = popup;
        this.rev = rev;
    }
}
