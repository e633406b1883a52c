// Stand-in for the Flutter engine's BinaryMessenger, which no registry here serves. The real one
// carries encoded bytes between Dart and the platform; this one carries the method calls as they
// are, so that whatever plays the engine and Dart (the example, the tests) can drive a channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** The handler that answers calls from Dart on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** A call from the platform to Dart on the channel. */
    void send(String channel, MethodCall call);
}
