package unnamed;

/** One-argument functions picked by caseIndex; case 3 gives a byte as two lower-case hex digits. */
public final class SwitchedLambda {
    public final int caseIndex;

    public SwitchedLambda(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    public Object invoke(Object value) {
        switch (caseIndex) {
            case 3:
                return String.format("%02x", (Byte) value);
            default:
                throw new IllegalArgumentException("No case " + caseIndex);
        }
    }
}
