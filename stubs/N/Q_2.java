// Stand-in for the Flutter engine (not served by any registry): a method call from the Dart side.
package N;

import java.util.Map;

public final class Q_2 {
    /** The method's name. */
    public final Object f;
    public final Map<String, Object> arguments;

    public Q_2(String method, Map<String, Object> arguments) {
        this.f = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when it is absent. */
    public Object x(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
