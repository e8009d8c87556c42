// Stand-in for Flutter's method channel (not served by any registry here): a named channel on a
// BinaryMessenger, with the members MainActivity calls.
package io.flutter.plugin.common;

public final class MethodChannel {

    /**
     * The result of one method call
     */
    public interface Result {
        /**
         * Flutter's Result also has error and notImplemented; this one has only success.
         */
        void success(Object result);
    }

    /**
     * Handles the method calls that the Dart side sends on a channel
     */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Registers the handler for this channel's calls from the Dart side
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * Invokes a method on the Dart side
     */
    public void invokeMethod(String method, Object arguments) {
        messenger.invoke(name, new MethodCall(method, arguments));
    }
}
