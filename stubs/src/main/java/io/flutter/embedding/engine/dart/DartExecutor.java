// Stand-in for the Flutter embedding's DartExecutor (the host program, not served here).
// It keeps the native handlers by channel name. The Dart side is played by whoever calls
// callFromDart (the example or a test) and by the DartSide set with setDartSide, which receives
// every call native code sends to Dart. Calls sent before a DartSide is set are held, as Flutter's
// channel buffers hold them, and handed to it when it is set.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    public interface DartSide {
        void onCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Object[]> held = new ArrayList<>();
    private DartSide dartSide;

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result callback) {
        MethodChannel.Result result = callback != null ? callback : new MethodChannel.Result() {
            public void success(Object r) {}
            public void error(String c, String m, Object d) {}
            public void notImplemented() {}
        };
        if (dartSide != null) dartSide.onCall(channel, call, result);
        else held.add(new Object[] {channel, call, result});
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
        for (Object[] c : held) dartSide.onCall((String) c[0], (MethodCall) c[1], (MethodChannel.Result) c[2]);
        held.clear();
    }

    /** Dart's side of a call: reaches the native handler of the channel, if any. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), result);
    }
}
