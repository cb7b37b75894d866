// Stand-in for the Flutter engine (not served by any registry): what a method channel hands its
// handler, the call and the reply to it.
package io.flutter.plugin.common;

public final class MethodChannel {
    private MethodChannel() {
    }

    /** The reply to one method call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        /** The method is not implemented by the handler. */
        void notImplemented();
    }

    /** A method channel's handler. */
    public interface MethodCallHandler {
        /**
         * May throw InterruptedException, unlike Flutter's handler.
         */
        void onMethodCall(MethodCall call, Result result) throws InterruptedException;
    }
}
