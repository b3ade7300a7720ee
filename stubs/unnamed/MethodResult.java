/* Stand-in for Flutter's method-call result: how a native handler answers the Dart side. */
package unnamed;

public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
