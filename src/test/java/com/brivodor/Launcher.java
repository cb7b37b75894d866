/*
 * A manual driver, not an assertion test. It starts the activity and its foreground service under
 * Robolectric and prints the service's notification and wake-lock state. It then plays the step
 * file named by the calls property line by line and ends by destroying the activity and service.
 * Fake audio hardware is put in place first. A Microphone feeds each AudioRecord the app makes,
 * and the speaker callback records each AudioTrack and sleeps for as long as its data would take
 * to play. After each step, report prints what has reached the mic stream and any change in the
 * recorders and tracks. Both maps are filled from audio callbacks and read on the test thread, so
 * every access locks them.
 */
package com.brivodor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;

import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.MethodCodec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Starts the app with Robolectric as its Android host, then sends the steps of the file named by
 * -Dcalls to its channels as the Dart side would, one a line:
 * <pre>
 * CHANNEL METHOD [key=value ...]   a method call; integers go as numbers, @path as that file's bytes
 * listen CHANNEL / cancel CHANNEL  the microphone stream
 * grant / deny                     the user's answer to a pending permission request
 * push FILE NAME                   copies a file into the app's external files folder
 * </pre>
 * Run only when named: {@code mvn -q test -Dtest=Launcher -Dcalls=examples/calls.txt}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity activity;
  /**
   * The request already answered, so a second grant or deny does not answer the same request
   * again.
   */
  private ShadowActivity.PermissionsRequest answered;
  /** Each recorder the app made, with the microphone that feeds it. */
  private final Map<AudioRecord, Microphone> recorders = new LinkedHashMap<>();
  /** Each AudioTrack the speaker got data from, with the state last printed and its first samples. */
  private final Map<AudioTrack, String[]> tracks = new LinkedHashMap<>();

  @Test
  public void run() throws Exception {
    // Installed before the activity starts, so every recorder the app builds reads from a
    // Microphone. computeIfAbsent gives each record one Microphone, whose ramp then carries on
    // across reads.
    ShadowAudioRecord.setSourceProvider(record -> {
      synchronized (recorders) {
        return recorders.computeIfAbsent(record, made -> new Microphone());
      }
    });
    ShadowAudioTrack.addAudioDataListener(this::speaker);

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Intent start = shadowOf(app).getNextStartedService();
    // startCommand(0, 1) passes no flags and start id 1, as the system would on a first start.
    ServiceController<AudioForegroundService> service =
        Robolectric.buildService(AudioForegroundService.class, start).create().startCommand(0, 1);
    printService(service.get());

    // Without the property, the run only starts up, prints the service state and shuts down.
    String calls = System.getProperty("calls");
    if (calls != null) {
      for (String line : Files.readAllLines(Paths.get(calls))) {
        if (!line.isBlank() && !line.startsWith("#")) {
          System.out.println("> " + line);
          // Words are split on runs of whitespace after trimming, so extra spaces between fields
          // are harmless.
          step(line.trim().split("\\s+"));
          // Runs whatever the call posted to the main thread, such as replies or events, before
          // the report reads them.
          shadowOf(Looper.getMainLooper()).idle();
          report();
        }
      }
    }

    controller.pause().stop().destroy();
    Intent stop = shadowOf(app).getNextStoppedService();
    // The service is destroyed only if the recorded stop intent was meant for it, since
    // Robolectric does not stop it on its own.
    if (stop != null && stop.getComponent().getClassName().equals(AudioForegroundService.class.getName())) {
      service.destroy();
    }
    System.out.println("activity destroyed; service stopped: " + (stop != null)
        + "; wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  private void printService(AudioForegroundService service) {
    Notification n = shadowOf(service).getLastForegroundNotification();
    NotificationChannel channel =
        app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId());
    System.out.println("service: foreground notification " + shadowOf(service).getLastForegroundNotificationId()
        + ", channel " + n.getChannelId() + " (importance " + (channel == null ? "missing" : channel.getImportance())
        + "), title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
        + "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
        + "\", ongoing " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        + ", sound " + n.sound + ", vibrate " + n.vibrate + ", group " + n.getGroup());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    System.out.println("service: wake lock held: " + (lock != null && lock.isHeld()));
  }

  private void step(String[] words) throws Exception {
    switch (words[0]) {
      case "listen":
      case "cancel":
        // listen and cancel take a null argument. A false return means no stream handler is
        // attached to that channel.
        boolean handled = words[0].equals("listen")
            ? activity.messenger.listen(words[1], null) : activity.messenger.cancel(words[1], null);
        if (!handled) {
          System.out.println("  not implemented");
        }
        break;
      case "grant":
      case "deny":
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
          System.out.println("  no permission request pending");
          return;
        }
        answered = request;
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED.
        int result = words[0].equals("grant") ? 0 : -1;
        if (result == 0) {
          // Granted first, so checks made inside the result callback already see the permission.
          shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return;
      case "push":
        // words[1] is the source file and words[2] the name it gets in the app's external files
        // folder.
        Path target = activity.getExternalFilesDir(null).toPath().resolve(words[2]);
        Files.copy(Paths.get(words[1]), target, StandardCopyOption.REPLACE_EXISTING);
        System.out.println("  pushed " + target.getFileName());
        return;
      default:
        // Argument order follows the line, and split with a limit of 2 lets a value contain '='.
        Map<String, Object> arguments = new LinkedHashMap<>();
        for (int i = 2; i < words.length; i++) {
          String[] pair = words[i].split("=", 2);
          arguments.put(pair[0], value(pair[1]));
        }
        // Requests are compared by identity, so only a request made by this call is printed.
        ShadowActivity.PermissionsRequest before = shadowOf(activity).getLastRequestedPermission();
        Reply reply = new Reply(words[1]);
        activity.messenger.invokeMethod(words[0], words[1], arguments, reply);
        // late makes the reply name its method when it arrives after the call has returned.
        if (!reply.done) {
          reply.late = true;
          System.out.println("  no reply yet");
        }
        ShadowActivity.PermissionsRequest after = shadowOf(activity).getLastRequestedPermission();
        if (after != null && after != before) {
          System.out.println("  system: asked for " + String.join(",", after.requestedPermissions)
              + " with code " + after.requestCode);
        }
    }
    // Leaves the capture and playback threads a moment, as a real device runs on between calls.
    Thread.sleep(300);
  }

  private static Object value(String text) throws Exception {
    if (text.startsWith("@")) {
      return Files.readAllBytes(Paths.get(text.substring(1)));
    }
    try {
      long number = Long.parseLong(text);
      return number == (int) number ? Integer.valueOf((int) number) : Long.valueOf(number);
    } catch (NumberFormatException notInteger) {
      try {
        return Double.valueOf(text);
      } catch (NumberFormatException notNumber) {
        return text;
      }
    }
  }

  /** Prints the events that reached the Dart side, the microphone's and the speaker's state. */
  private void report() {
    // takeReceived hands over the envelopes sent to the stream channel since the last report.
    List<ByteBuffer> events = activity.messenger.takeReceived("brivodor/mic_stream");
    int chunks = 0;
    int bytes = 0;
    String first = "";
    for (ByteBuffer event : events) {
      // The first byte marks the envelope. Error events are printed, and the others carry PCM
      // after that byte.
      if (event.get(0) == MethodCodec.ERROR) {
        System.out.println("  event: error " + MethodCodec.errorMessage(event));
        continue;
      }
      if (chunks++ == 0) {
        // duplicate leaves the event's own position alone. The slice starts after the marker byte,
        // so the samples begin at 0.
        first = firstSamples(event.duplicate().position(1).slice());
      }
      // limit minus the marker byte is the PCM length of the chunk.
      bytes += event.limit() - 1;
    }
    if (chunks > 0) {
      System.out.println("  events: " + chunks + " PCM chunks, " + bytes + " bytes, first samples" + first);
    }
    synchronized (recorders) {
      for (AudioRecord record : new ArrayList<>(recorders.keySet())) {
        // A released recorder is reported once and then dropped from the map, so later reports
        // stay quiet about it.
        if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
          System.out.println("  microphone: recorder released");
          recorders.remove(record);
        }
      }
    }
    synchronized (tracks) {
      int number = 0;
      for (Map.Entry<AudioTrack, String[]> entry : tracks.entrySet()) {
        number++;
        // Only a change from the state last printed is shown. A new track starts as "new", so its
        // first report prints "playing" with its first samples.
        String state = entry.getKey().getState() == AudioTrack.STATE_UNINITIALIZED ? "released" : "playing";
        if (!state.equals(entry.getValue()[0])) {
          entry.getValue()[0] = state;
          System.out.println("  speaker: track " + number + " " + state
              + (state.equals("playing") ? ", first samples" + entry.getValue()[1] : ""));
        }
      }
    }
  }

  /** The first four 16-bit little-endian samples of some PCM. */
  private static String firstSamples(ByteBuffer pcm) {
    pcm.order(ByteOrder.LITTLE_ENDIAN);
    StringBuilder samples = new StringBuilder();
    // Stops early when fewer than two bytes are left, so short buffers print fewer samples.
    for (int i = 0; i < 4 && pcm.remaining() >= 2; i++) {
      samples.append(' ').append(pcm.getShort());
    }
    return samples.toString();
  }

  /** The speaker: takes each write at the pace the audio plays. */
  private void speaker(AudioTrack track, byte[] data, android.media.AudioFormat format) {
    synchronized (tracks) {
      if (!tracks.containsKey(track)) {
        tracks.put(track, new String[] {"new", firstSamples(ByteBuffer.wrap(data))});
      }
    }
    try {
      // Sleeps for the play time of the write. For example, 3528 bytes of 44100 Hz stereo gives
      // 3528000 / 4 / 44100 = 20 ms.
      Thread.sleep(data.length * 1000L / format.getFrameSizeInBytes() / format.getSampleRate());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** The microphone: a rising ramp of samples, delivered at 48 kHz. */
  private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private short next;

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
      try {
        // Sleeps for the time the samples cover at 48 kHz, for example 960 samples take 20 ms.
        Thread.sleep(size * 1000L / 48000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      for (int i = 0; i < size; i++) {
        // The short counter wraps from 32767 to -32768, so the ramp repeats.
        data[offset + i] = next++;
      }
      return size;
    }
  }

  /** Prints the reply to one method call, whenever it comes. */
  private static final class Reply implements Result {
    private final String method;
    boolean done;
    /** Set when the call returned without a reply. */
    boolean late;

    Reply(String method) {
      this.method = method;
    }

    /**
     * Also marks the reply as done, so step knows whether it came before the call returned.
     */
    private void print(String text) {
      System.out.println("  reply" + (late ? " to " + method : "") + ": " + text);
      done = true;
    }

    @Override
    public void success(Object result) {
      // A map is copied into a TreeMap, so its keys print sorted and the output is the same from
      // run to run.
      print(result instanceof Map ? new TreeMap<>((Map<?, ?>) result).toString() : String.valueOf(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
      print("error " + errorCode + ": " + errorMessage);
    }

    @Override
    public void notImplemented() {
      print("not implemented");
    }
  }
}
