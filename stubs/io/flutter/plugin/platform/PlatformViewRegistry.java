/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.plugin.platform;

import java.util.HashMap;
import java.util.Map;

/** The engine's factories of platform views, under their view types. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    /** Registers factory for viewType; false when that type has one already. */
    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** The factory that the Dart side's view of this type is made by, or null. */
    public PlatformViewFactory getViewFactory(String viewType) {
        // Flutter's PlatformViewRegistry interface has no such lookup; only registering is public.
        return factories.get(viewType);
    }
}
