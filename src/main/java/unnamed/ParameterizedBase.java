/*
 * A base class whose constructor takes an int and does not keep it.
 */
package unnamed;

public abstract class ParameterizedBase {
    public ParameterizedBase(int parameter) {
    }
}
