// Stand-in for Flutter's binary messenger (not served by any registry here): joins the channels to
// the Dart side, which a run or a test plays through send() and invoked().
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flutter's BinaryMessenger is an interface sending encoded ByteBuffers; this class passes
 * MethodCall objects uncoded.
 */
public final class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<MethodCall>> invoked = new HashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void invoke(String channel, MethodCall call) {
        invoked.computeIfAbsent(channel, c -> new ArrayList<>()).add(call);
    }

    /**
     * Sends a method call from the Dart side to the handler registered for the channel
     *
     * @return the result that the handler gave, or null when it gave none
     */
    public Object send(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null)
            throw new IllegalStateException("no handler on " + channel);
        Object[] result = new Object[1];
        // A result given after onMethodCall returns is lost.
        handler.onMethodCall(new MethodCall(method, arguments), r -> result[0] = r);
        return result[0];
    }

    /**
     * @return the methods that the activity invoked on the Dart side of the channel, in order
     */
    public List<MethodCall> invoked(String channel) {
        return invoked.getOrDefault(channel, new ArrayList<>());
    }
}
