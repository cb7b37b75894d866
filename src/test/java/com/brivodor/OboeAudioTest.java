/*
 * Checks the music ring and playback counters of MainActivity's audio channel, after an init call
 * in the setup. Music fill is read in milliseconds and consumption in source frames.
 */
package com.brivodor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OboeAudioTest {
  /** 960 16-bit samples. */
  private static final byte[] PCM = new byte[1920];
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    call("init");
  }

  private DartSide call(String method, Object... arguments) throws InterruptedException {
    return DartSide.call(activity, "brivodor/audio", method, arguments);
  }

  private Object fillMs() throws InterruptedException {
    return call("getMusicRingFillMs").value;
  }

  @Test
  public void musicFramesFollowSamplesAndChannelsAndVoiceStaysApart() throws Exception {
    call("pushPcmTest", "pcmBytes", PCM);
    // With the defaults the 960 samples count as 480 frames and 10 ms. Together with the 1440
    // frames consumed below, this means two channels at 48 kHz.
    assertEquals(10L, fillMs());
    call("pushPcmTest", "pcmBytes", PCM, "channels", 1, "sampleRate", 48000);
    // Mono at 48 kHz makes the same bytes 960 frames, 20 ms more.
    assertEquals(30L, fillMs());
    call("pushVoicePcm", "pcmBytes", PCM);
    // Voice PCM goes elsewhere and leaves the music fill unchanged.
    assertEquals(30L, fillMs());

    call("schedulePlay", "startAtServerMs", 0, "ptpOffsetMs", 0);
    Thread.sleep(50);
    // After a start at server time 0 with no offset, the 480 plus 960 music frames are all
    // consumed within 50 ms.
    assertEquals(1440L, call("getSourceFramesConsumed").value);
    assertEquals(0L, fillMs());
    call("stop");
    assertEquals(0L, call("getSourceFramesConsumed").value);
  }

  @Test
  public void missingArgumentsAreRejectedBeforeTheEngine() throws Exception {
    call("pushPcmTest", "pcmBytes", PCM);
    assertEquals("INVALID_ARGS", call("schedulePlay", "startAtServerMs", 0).errorCode);
    assertEquals("INVALID_ARGS", call("schedulePlay", "ptpOffsetMs", 0).errorCode);
    assertEquals("INVALID_ARGS", call("nudge").errorCode);
    assertEquals("INVALID_ARGS", call("hardSync").errorCode);
    assertEquals("INVALID_ARGS", call("pushPcmTest").errorCode);
    assertEquals("INVALID_ARGS", call("pushVoicePcm").errorCode);
    Thread.sleep(20);
    // Nothing was scheduled, and the ring still holds only the one valid 10 ms push.
    assertEquals(0L, call("getSourceFramesConsumed").value);
    assertEquals(10L, fillMs());
    assertTrue(call("nope").notImplemented);
  }
}
