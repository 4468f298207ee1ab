// Stand-in for the Flutter embedding's BinaryMessenger (the host program, not served by any
// registry here). Messages are method calls handed over as they are, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Native side: the handler of Dart's calls on this channel (null removes it). */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Native side: a call sent to Dart on this channel; callback may be null. */
    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
