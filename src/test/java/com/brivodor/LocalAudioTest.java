/*
 * Checks MainActivity's local-file playback channel under Robolectric. The setup writes a
 * one-second WAV into the app's external files directory. It also installs a listener that records
 * each write to a shadow AudioTrack, with its format, and sleeps as long as those bytes take to
 * play. That pacing keeps a playback running long enough for the second test to replace or stop
 * it.
 */
package com.brivodor;

import static com.brivodor.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import app.audio.LocalPlayback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class LocalAudioTest {
  private MainActivity activity;
  private final ByteArrayOutputStream played = new ByteArrayOutputStream();
  private AudioFormat playedFormat;

  @Before
  public void start() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // One second of 8 kHz mono 16-bit ramp: sample i has the value i.
    ByteBuffer wav = ByteBuffer.allocate(44 + 16000).order(ByteOrder.LITTLE_ENDIAN);
    // Header fields in order: chunk size 36 plus data length, a 16-byte fmt chunk, PCM format 1,
    // one channel, 8000 Hz, 16000 bytes per second, 2-byte frames, 16 bits, then a 16000-byte data
    // chunk.
    wav.put("RIFF".getBytes()).putInt(36 + 16000).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(16000);
    for (int i = 0; i < 8000; i++) {
      wav.putShort((short) i);
    }
    Files.write(new File(activity.getExternalFilesDir(null), "x.wav").toPath(), wav.array());
    // The speaker takes each write at the pace it plays.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      played.write(data, 0, data.length);
      playedFormat = format;
      try {
        // At 16000 bytes per second, a 3200-byte write holds the thread for 200 ms.
        Thread.sleep(data.length * 1000L / 16000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
  }

  @Test
  public void playSkipsToSeekAndWritesTheRestToTheTrack() throws Exception {
    // At 16000 bytes per second, 500 ms is 8000 bytes, so 4000 samples are skipped.
    assertTrue(call(activity, "brivodor/local_audio", "play", "filename", "x.wav", "seekMs", 500).replied);
    // Waits up to five seconds for the playback thread to write the remaining half second.
    activity.localPlayback.thread.join(5000);

    // Samples 4000 to 7999, 16-bit little-endian.
    ByteBuffer samples = ByteBuffer.wrap(played.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
    // The 8000 bytes left after the skip; the last sample starts at byte 7998.
    assertEquals(8000, samples.limit());
    assertEquals(4000, samples.getShort(0));
    assertEquals(7999, samples.getShort(7998));
    assertEquals(8000, playedFormat.getSampleRate());
    assertEquals(AudioFormat.CHANNEL_OUT_MONO, playedFormat.getChannelMask());
  }

  @Test
  public void badCallsLeaveThePlaybackAndANewPlayOrStopEndsIt() throws Exception {
    call(activity, "brivodor/local_audio", "play", "filename", "x.wav");
    LocalPlayback first = activity.localPlayback;
    assertEquals("ARG", call(activity, "brivodor/local_audio", "play").errorCode);
    assertEquals("NOFILE", call(activity, "brivodor/local_audio", "play", "filename", "missing.wav").errorCode);
    // Neither the argument error nor the missing file replaced or stopped the playback started
    // above.
    assertSame(first, activity.localPlayback);
    assertTrue(first.playing);

    call(activity, "brivodor/local_audio", "play", "filename", "x.wav");
    assertFalse(first.playing);
    LocalPlayback second = activity.localPlayback;
    assertTrue(second.playing);

    // Stop replies with null, ends the current playback and clears the field; a second stop with
    // nothing playing still replies.
    DartSide stop = call(activity, "brivodor/local_audio", "stop");
    assertTrue(stop.replied);
    assertNull(stop.value);
    assertFalse(second.playing);
    assertNull(activity.localPlayback);
    assertTrue(call(activity, "brivodor/local_audio", "stop").replied);
  }
}
