// Stand-in for Flutter's method call (not served by any registry here): a method name and its
// arguments.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;

    /**
     * A map of named arguments, or one value
     */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * @return the named argument, or null when there is none
     */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Non-map arguments give null here; Flutter's throws ClassCastException.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }
}
