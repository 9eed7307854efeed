/*
 * Stand-in for Flutter's method channel: a named channel on the Dart executor.
 */
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class MethodChannel {
    private final DartExecutor executor;
    private final String name;

    public MethodChannel(DartExecutor executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    /**
     * Unlike Flutter's channel, no codec encodes the calls passed to this handler.
     */
    public void setMethodCallHandler(MethodCallHandler handler) {
        executor.setMethodCallHandler(name, handler);
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
