/*
 * An interface without members that acts purely as a type.
 */
package unnamed;

public interface CodedWriter {
}
