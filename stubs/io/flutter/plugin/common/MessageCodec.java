/* Stand-in for Flutter's engine: no registry here serves its Android embedding, so this keeps only the members the plug-in and its host call. */
package io.flutter.plugin.common;

/** Encodes and decodes messages; nothing here calls one, so it is the type alone. */
public interface MessageCodec<T> {}
