/*
 * An empty interface, so implementers have no methods to provide.
 */
package unnamed;

public interface CallResult {
}
