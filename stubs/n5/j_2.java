// Stand-in for Flutter's method call (not served by any registry here): a method name and its
// arguments.
package n5;

import java.util.Map;

public final class j_2 {

    /**
     * Method name
     */
    public final String a;

    /**
     * Arguments: a map of named arguments, or one value
     */
    public final Object b;

    public j_2(String method, Object arguments) {
        a = method;
        b = arguments;
    }

    /**
     * @return the named argument, or null when there is none
     */
    public Object a(String key) {
        return b instanceof Map ? ((Map<?, ?>) b).get(key) : null;
    }
}
