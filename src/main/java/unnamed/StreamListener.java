/*
 * Marker subtype of Callback that declares no methods of its own.
 */
package unnamed;

public interface StreamListener extends Callback {}
