/*
 * Value object naming a container code with optional video and audio MIME types, compared through
 * equals and hashCode. At least one MIME type must be non-null: passing both as null fails through
 * Assertions.fail.
 */
package unnamed;

public final class FormatCombo {
    public final int container;
    public final String videoMime;
    public final String audioMime;

    public FormatCombo(int container, String videoMime, String audioMime) {
        this.container = container;
        this.videoMime = videoMime;
        this.audioMime = audioMime;
        if (videoMime == null && audioMime == null) {
            Assertions.fail("FormatCombo must have at least one valid track. Both videoMime and audioMime cannot be null.");
            throw null;
        }
    }

    @Override
    public final int hashCode() {
        // The hash is 31*(31*container + videoHash) + audioHash, where a null MIME type counts as
        // 0. It uses the same three fields that equals compares.
        int result = Integer.hashCode(this.container) * 31;
        result = (result + (this.videoMime == null ? 0 : this.videoMime.hashCode())) * 31;
        return result + (this.audioMime == null ? 0 : this.audioMime.hashCode());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FormatCombo)) {
            return false;
        }
        FormatCombo formatCombo = (FormatCombo) o;
        if (this.container != formatCombo.container || !EqualityUtils.areEqual(this.videoMime, formatCombo.videoMime) || !EqualityUtils.areEqual(this.audioMime, formatCombo.audioMime)) {
            return false;
        }
        return true;
    }

    @Override
    public final String toString() {
        return "FormatCombo(container=" + this.container + ", videoMime=" + this.videoMime + ", audioMime=" + this.audioMime + ")";
    }
}
