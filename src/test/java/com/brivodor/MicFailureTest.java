/*
 * Checks that a microphone stream whose recorder cannot start sends exactly one error event and no
 * data. A shadow of AudioRecord makes the recorder fail in one of two ways: its constructor
 * throws, or it is left uninitialised.
 */
package com.brivodor;

import static com.brivodor.MicTest.errorMessage;
import static com.brivodor.MicTest.events;
import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;
import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicFailureTest.BrokenRecorder.class)
public class MicFailureTest {
  private MainActivity activity;

  /** A recorder whose constructor throws, or that is left uninitialised. */
  @Implements(AudioRecord.class)
  public static class BrokenRecorder {
    /**
     * Static and shared across tests, so each phase sets it before listening.
     */
    static boolean throwing;

    @Implementation
    protected void __constructor__(int source, int rate, int channels, int format, int size) {
      if (throwing) {
        throw new UnsupportedOperationException("micrófono ocupado");
      }
    }

    @Implementation
    protected int native_setup(Object recorder, Object attributes, int[] rate, int channelMask,
        int channelIndexMask, int format, int size, int[] session, Parcel attribution,
        long nativeRecord, int maxSharedAudioHistoryMs, int halInputFlags) {
      // Reports native setup as failed, which leaves the recorder uninitialised when the
      // constructor does not throw.
      return AudioRecord.ERROR;
    }
  }

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void recorderThatFailsSendsOneErrorEventAndNoData() throws Exception {
    BrokenRecorder.throwing = false;
    activity.messenger.listen("brivodor/mic_stream", null);
    // Asks for two events, so a second one, data or error, would be seen within the two-second
    // window.
    List<ByteBuffer> events = events(activity, 2);
    assertEquals(1, events.size());
    assertEquals("AudioRecord no se inicializó", errorMessage(events.get(0)));

    BrokenRecorder.throwing = true;
    // Ends the first listen before listening again; this time construction throws, and the
    // exception's own message becomes the event.
    activity.messenger.cancel("brivodor/mic_stream", null);
    activity.messenger.listen("brivodor/mic_stream", null);
    events = events(activity, 2);
    assertEquals(1, events.size());
    assertEquals("micrófono ocupado", errorMessage(events.get(0)));
  }
}
