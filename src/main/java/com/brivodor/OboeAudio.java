/*
 * Exposes the native audio engine's entry points as native methods on one shared INSTANCE, so
 * calls go to a single native instance. None of these methods has a Java body.
 */
package com.brivodor;

/**
 * Singleton JNI wrapper for the native audio engine (libbrivodor_audio.so).
 */
public final class OboeAudio {
  public static final OboeAudio INSTANCE = new OboeAudio();

  public final native void nativeInit();
  public final native void nativePushPcm(short[] samples, int frames, int sampleRate, int channels, int voice);
  public final native void nativeSchedulePlay(long startAtServerMs, long ptpOffsetMs, long compensationMs);
  public final native void nativeNudge(long deltaMs);
  public final native void nativeHardSync(long elapsedServerMs);
  public final native void nativeSetPlaybackRate(float rate);
  public final native long nativeGetSpeakerSongMs();
  public final native long nativeGetOutputLatencyMs();
  public final native void nativeStop();
  public final native long nativeGetSourceFramesConsumed();
  public final native long nativeGetMusicRingFillMs();
  public final native long nativeGetHardwareElapsedMs();
  public final native long nativeGetHardwareTimestampPacked();

  static {
    // Runs when the class is first initialised, before any native method can be bound. If the
    // library cannot be loaded, initialisation fails with UnsatisfiedLinkError.
    System.loadLibrary("brivodor_audio");
  }
}
