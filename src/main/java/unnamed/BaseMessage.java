package unnamed;

import java.io.IOException;

/**
 * Base class for serializable message types.
 */
public abstract class BaseMessage {

    /**
     * Returns the serialized size of this message.
     */
    public abstract int getSerializedSize(SizeCalculator calculator);

    /**
     * Serializes this message with the given writer.
     */
    public abstract void writeTo(CodedWriter output) throws IOException;

    /** Memoized hash code. */
    protected int memoizedHashCode;
}
