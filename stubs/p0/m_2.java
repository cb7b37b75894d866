// Stand-in for the Flutter engine (not served by any registry): a method channel's handler.
package p0;

import N.Q_2;
import o0.k_2;

public interface m_2 {
    void e(Q_2 call, k_2 result) throws InterruptedException;
}
