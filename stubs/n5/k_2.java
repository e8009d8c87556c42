// Stand-in for Flutter's method channel (not served by any registry here): a named channel on a
// Messenger, with the members MainActivity calls.
package n5;

public final class k_2 {

    /**
     * The result of one method call
     */
    public interface d_2 {
        void b(Object result);
    }

    /**
     * Handles the method calls that the Dart side sends on a channel
     */
    public interface Handler {
        void onMethodCall(j_2 call, d_2 result);
    }

    private final Messenger messenger;
    private final String name;

    public k_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /**
     * Registers the handler for this channel's calls from the Dart side
     */
    public void e(Handler handler) {
        messenger.setHandler(name, handler);
    }

    /**
     * Invokes a method on the Dart side
     */
    public void c(String method, Object arguments) {
        messenger.invoke(name, new j_2(method, arguments));
    }
}
