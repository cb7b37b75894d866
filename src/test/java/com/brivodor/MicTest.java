/*
 * Checks MainActivity's microphone permission channel and microphone event stream. A permission
 * request stays unanswered until the activity's permission result arrives. Stream tests listen
 * through the messenger and collect what the app sent, idling the main looper between polls. The
 * two static helpers are also used by the failure tests.
 */
package com.brivodor;

import static com.brivodor.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;

import io.flutter.plugin.common.MethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicTest {
  private static final String[] RECORD_AUDIO = {"android.permission.RECORD_AUDIO"};
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Runs the main looper until the stream's events arrive, or two seconds pass. */
  static List<ByteBuffer> events(MainActivity activity, int atLeast) throws InterruptedException {
    List<ByteBuffer> events = new ArrayList<>();
    // At most 100 rounds of 20 ms, about two seconds; stops early once atLeast events have
    // arrived, and may return fewer.
    for (int i = 0; i < 100 && events.size() < atLeast; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      events.addAll(activity.messenger.takeReceived("brivodor/mic_stream"));
    }
    return events;
  }

  static String errorMessage(ByteBuffer event) {
    // An error event is the ERROR tag byte followed by the UTF-8 message.
    assertEquals(MethodCodec.ERROR, event.get(0));
    return MethodCodec.errorMessage(event);
  }

  @Test
  public void permissionRequestIsAnsweredOnceWithTheUsersChoice() throws Exception {
    assertEquals(Boolean.FALSE, call(activity, "brivodor/mic", "hasPermission").value);
    DartSide pending = call(activity, "brivodor/mic", "requestPermission");
    assertFalse(pending.replied);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The request code 4711 that the results below must repeat.
    assertEquals(4711, request.requestCode);
    assertEquals("android.permission.RECORD_AUDIO", request.requestedPermissions[0]);

    shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    // 0 is PERMISSION_GRANTED, so the pending call gets true.
    activity.onRequestPermissionsResult(4711, RECORD_AUDIO, new int[] {0});
    assertEquals(Boolean.TRUE, pending.value);
    assertEquals(Boolean.TRUE, call(activity, "brivodor/mic", "requestPermission").value);
    // Once granted, a request answers true at once without asking the system again, so the last
    // request is still the first one.
    assertSame(request, shadowOf(activity).getLastRequestedPermission());

    shadowOf(activity.getApplication()).denyPermissions(RECORD_AUDIO);
    DartSide denied = call(activity, "brivodor/mic", "requestPermission");
    // -1 is PERMISSION_DENIED.
    activity.onRequestPermissionsResult(4711, RECORD_AUDIO, new int[] {-1});
    assertEquals(Boolean.FALSE, denied.value);
    DartSide cancelled = call(activity, "brivodor/mic", "requestPermission");
    // An empty result array, as when the dialog is dismissed, also answers false.
    activity.onRequestPermissionsResult(4711, RECORD_AUDIO, new int[0]);
    assertEquals(Boolean.FALSE, cancelled.value);
  }

  @Test
  public void capturedSamplesReachTheStreamLittleEndianUntilCancelled() throws Exception {
    List<AudioRecord> recorders = new ArrayList<>();
    // Each recorder the app builds is kept; each read waits 20 ms and returns the two samples
    // 0x1234 and -2.
    ShadowAudioRecord.setSourceProvider(record -> {
      recorders.add(record);
      return new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
          try {
            Thread.sleep(20);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
          data[offset] = 0x1234;
          data[offset + 1] = -2;
          return 2;
        }
      };
    });
    assertTrue(activity.messenger.listen("brivodor/mic_stream", null));
    ByteBuffer event = events(activity, 1).get(0);
    assertEquals(MethodCodec.SUCCESS, event.get(0));
    // A tag byte plus two 2-byte samples: 0x1234 becomes 34 12, and -2 (0xFFFE) becomes FE FF, low
    // byte first.
    assertEquals(5, event.limit());
    assertEquals(0x34, event.get(1));
    assertEquals(0x12, event.get(2));
    assertEquals((byte) 0xFE, event.get(3));
    assertEquals((byte) 0xFF, event.get(4));

    activity.messenger.cancel("brivodor/mic_stream", null);
    // Gives the capture loop time to end and release its recorder, which then reports as
    // uninitialised.
    Thread.sleep(100);
    assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
    shadowOf(Looper.getMainLooper()).idle();
    // Drops events queued before the cancel, so the check below sees only later ones.
    activity.messenger.takeReceived("brivodor/mic_stream");
    assertTrue(events(activity, 1).isEmpty());
  }
}
