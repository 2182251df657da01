/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** The engine's messenger: each channel's handler, kept under the channel's name. */
public class BinaryMessenger {
    private final Map<String, Object> handlers = new HashMap<>();

    /** Registers the handler of a channel; null takes it away. */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler that the Dart side's messages on this channel reach, or null. */
    public Object getMessageHandler(String channel) {
        // Flutter's BinaryMessenger is an interface with no such getter.
        return handlers.get(channel);
    }
}
