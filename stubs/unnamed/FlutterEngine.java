/*
 * Stand-in for the Flutter engine, which can't run here. It holds the method channels by name, so
 * a caller can play the Dart side: call(channel, method, arguments, result) reaches the handler that
 * native code set, and toDart records what native code sends with MethodChannelWrapper.invoke.
 * Arguments pass as plain Java objects; there is no codec.
 */
package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    public final Map<String, MethodChannelWrapper> channels = new LinkedHashMap<>();
    /** Each entry is {channel, method, arguments} as native code sent it to Dart. */
    public final List<Object[]> toDart = new ArrayList<>();

    /** Dart calls a native method; with no channel or handler it answers notImplemented. */
    public void call(String channel, String method, Object arguments, MethodResult result) {
        MethodChannelWrapper wrapper = channels.get(channel);
        if (wrapper == null || wrapper.handler == null) {
            result.notImplemented();
            return;
        }
        wrapper.handler.onMethodCall(method, arguments, result);
    }
}
