/*
 * Stand-in for a Flutter method channel: a named channel registered on the FlutterEngine stand-in.
 * invoke hands a call to the Dart side (recorded in engine.toDart); the handler answers calls from
 * Dart.
 */
package unnamed;

public class MethodChannelWrapper {
    public interface Handler {
        void onMethodCall(String method, Object arguments, MethodResult result);
    }

    public final FlutterEngine engine;
    public final String name;
    public Handler handler;

    public MethodChannelWrapper(FlutterEngine engine, String name) {
        this.engine = engine;
        this.name = name;
        engine.channels.put(name, this);
    }

    public void setMethodCallHandler(Handler handler) {
        this.handler = handler;
    }

    public void invoke(String method, Object arguments, MethodResult result) {
        engine.toDart.add(new Object[]{name, method, arguments});
    }
}
