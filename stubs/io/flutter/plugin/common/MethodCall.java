/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.plugin.common;

import java.util.Map;

/** A call from the Dart side: the method's name and its arguments, a map. */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null when it or the arguments are absent. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Only a Map is read here; Flutter's MethodCall also reads a JSONObject.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
