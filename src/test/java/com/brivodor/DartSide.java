package com.brivodor;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

/** The Dart side of the tests: calls a method on a channel and keeps the reply it gets. */
final class DartSide implements Result {
  /**
   * Separates "no reply yet" from a success whose value is null.
   */
  boolean replied;
  Object value;
  String errorCode;
  boolean notImplemented;

  /** Calls with arguments given as key, value, key, value... */
  static DartSide call(MainActivity activity, String channel, String method, Object... arguments)
      throws InterruptedException {
    Map<String, Object> map = new HashMap<>();
    // Arguments must come in pairs with String keys. An odd count throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < arguments.length; i += 2) {
      map.put((String) arguments[i], arguments[i + 1]);
    }
    DartSide reply = new DartSide();
    // Fields are set only when the handler replies. Callers read them straight away, so a later
    // reply is missed.
    activity.messenger.invokeMethod(channel, method, map, reply);
    return reply;
  }

  @Override
  public void success(Object result) {
    replied = true;
    value = result;
  }

  @Override
  public void error(String code, String message, Object details) {
    replied = true;
    errorCode = code;
  }

  @Override
  public void notImplemented() {
    replied = true;
    notImplemented = true;
  }
}
