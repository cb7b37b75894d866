// Stand-in for the Flutter engine (not served by any registry): the reply to one method call.
package o0;

public interface k_2 {
    void d(Object result);

    void a(String errorCode, String errorMessage, Object errorDetails);

    /** The method is not implemented by the handler. */
    void b();
}
