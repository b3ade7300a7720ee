/*
 * Stand-in for flutter_webrtc's plugin class, which can't be had here: it keeps what it is handed.
 */
package com.cloudwebrtc.webrtc;

import java.util.List;

import unnamed.CoroutineScope;

public class FlutterWebRTCPlugin {
    public List handedList;
    public CoroutineScope handedScope;

    public static Object a(FlutterWebRTCPlugin plugin, List list, CoroutineScope scope) {
        plugin.handedList = list;
        plugin.handedScope = scope;
        return null;
    }
}
