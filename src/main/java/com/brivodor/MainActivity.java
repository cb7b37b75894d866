package com.brivodor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import app.audio.AudioDeviceHandler;
import app.audio.LocalPlayback;
import app.audio.MicCapture;
import app.audio.OboeAudioHandler;
import audio.PlatformCompat;
import audio.RouteListener;

import bridge.AudioBridge;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import notifications.NotificationManagerHolder;
import notifications.NotificationStatus;

import permission.PermissionCallback;

import render.HostActivity;

import support.Strings;

/**
 * Handles the RECORD_AUDIO permission result and starts
 * {@link AudioForegroundService} on resume, stopping it on destroy.
 */
public final class MainActivity extends HostActivity {

  /**
   * Has to match the request code used when asking for RECORD_AUDIO; results for other codes only
   * reach super.
   */
  public final int PERMISSION_REQUEST = 4711;

  public MicCapture micCapture;
  /** The local playback now running, if any. */
  public LocalPlayback localPlayback;
  public AudioBridge micChannel;
  public AudioBridge micStreamChannel;

  public RouteListener routeListener;

  public PermissionCallback permissionCallback;

  @Override
  public final void configureFlutterEngine(BinaryMessenger messenger) {
    new AudioBridge(messenger, "brivodor/audio").setMethodCallHandler(new OboeAudioHandler());
    new AudioBridge(messenger, "brivodor/device").setMethodCallHandler(new AudioDeviceHandler(this, 0));
    new AudioBridge(messenger, "brivodor/local_audio").setMethodCallHandler(new AudioDeviceHandler(this, 1));
    micChannel = new AudioBridge(messenger, "brivodor/mic");
    micChannel.setMethodCallHandler(new AudioDeviceHandler(this, 2));
    micStreamChannel = new AudioBridge(messenger, "brivodor/mic_stream");
    micStreamChannel.setStreamHandler(new StreamHandler() {
      @Override
      public void onListen(Object arguments, EventSink events) {
        micCapture = new MicCapture();
        micCapture.start(events);
      }

      @Override
      public void onCancel(Object arguments) {
        // The capture loop ends on the cleared flag and releases the recorder.
        if (micCapture != null) {
          micCapture.recording = false;
        }
      }
    });
  }

  /** Short label for an audio output device type code. */
  public static String routeTypeName(int type) {
    // Any other code falls back to a label built from "type" and the number.
    switch (type) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return "earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return "speaker";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
        return "wired_headset";
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
        return "wired_headphones";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
        return "bt_sco";
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
        return "bt_a2dp";
      case AudioDeviceInfo.TYPE_USB_DEVICE:
        return "usb";
      case AudioDeviceInfo.TYPE_USB_HEADSET:
        return "usb_headset";
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
        return "ble_headset";
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return "ble_speaker";
      case AudioDeviceInfo.TYPE_BLE_BROADCAST:
        return "ble_broadcast";
      default:
        return Strings.concat("type", type);
    }
  }

  public final boolean hasRecordAudioPermission() {
    // The two permission names differ, so this branch never runs and the result always comes from
    // checkPermission.
    if (Build.VERSION.SDK_INT < 33
        && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.RECORD_AUDIO")) {
      return NotificationStatus.areEnabled(new NotificationManagerHolder(this).manager);
    }
    return checkPermission("android.permission.RECORD_AUDIO", Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public final void onResume() {
    super.onResume();
    // The volume keys change media volume while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Intent intent = new Intent(this, AudioForegroundService.class);
    // From API 26 this obliges the service to call startForeground, which it does in onCreate;
    // later resumes only deliver another start command.
    if (Build.VERSION.SDK_INT >= 26) {
      PlatformCompat.startForegroundService(this, intent);
      return;
    }
    startService(intent);
  }

  @Override
  public final void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERMISSION_REQUEST) {
      boolean granted;
      // An empty result array means the request was cancelled and counts as denied.
      if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        granted = true;
      } else {
        granted = false;
      }

      PermissionCallback callback = this.permissionCallback;
      if (callback != null) {
        callback.onResult(granted);
      }

      // Cleared after every result for this code, so a callback fires at most once.
      this.permissionCallback = null;
    }
  }

  @Override
  public final void onDestroy() {
    // Handlers are detached before the references are dropped so the channels stop calling into a
    // destroyed activity.
    if (micChannel != null) {
      micChannel.setMethodCallHandler(null);
    }
    micChannel = null;
    if (micStreamChannel != null) {
      micStreamChannel.setStreamHandler(null);
    }
    micStreamChannel = null;
    micCapture = null;
    // Stopping the service lets its onDestroy release the wake lock.
    stopService(new Intent(this, AudioForegroundService.class));
    super.onDestroy();
  }
}
