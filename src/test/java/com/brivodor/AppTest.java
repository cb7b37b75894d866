/*
 * Robolectric tests of the activity and its foreground service. They cover the silent ongoing
 * notification, the wake lock held until the activity is destroyed, the method channels answering
 * only while the activity lives, and the pre-draw gate that hides the UI until the first frame is
 * drawn. Robolectric records started and stopped services without running them, so the tests build
 * and destroy the service themselves from the recorded intents.
 */
package com.brivodor;

import static com.brivodor.DartSide.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.view.ViewTreeObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void serviceShowsSilentOngoingNotificationAndHoldsWakeLockUntilActivityIsDestroyed() {
    // setup() takes the activity through create, start and resume. The activity asks for the
    // service during these steps.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(AudioForegroundService.class.getName(), start.getComponent().getClassName());
    // Builds the service from the recorded intent, since Robolectric does not start it.
    ServiceController<AudioForegroundService> service =
        Robolectric.buildService(AudioForegroundService.class, start).create();

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    // Besides the fixed id 1001, the checks below expect the notification to be ongoing, with no
    // sound or vibration, in the "silent" group, on a low-importance channel that has no sound.
    assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
    assertEquals("brivodor_audio", notification.getChannelId());
    assertEquals("BrivoDor", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Reproduciendo audio sincronizado",
        notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertNull(notification.sound);
    assertNull(notification.vibrate);
    assertEquals("silent", notification.getGroup());
    NotificationChannel channel =
        app.getSystemService(NotificationManager.class).getNotificationChannel("brivodor_audio");
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertNull(channel.getSound());
    assertFalse(channel.shouldVibrate());
    // The latest wake lock is taken to be the one the service acquired in onCreate.
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());

    // Destroying the activity must ask for the service to stop. The test then destroys the service
    // itself, and the lock has to be released by then.
    controller.pause().stop().destroy();
    Intent stop = shadowOf(app).getNextStoppedService();
    assertEquals(AudioForegroundService.class.getName(), stop.getComponent().getClassName());
    service.destroy();
    assertFalse(lock.isHeld());
  }

  @Test
  public void channelsAnswerWhileTheActivityLivesAndMicDetachesOnDestroy() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // With no output devices set on the shadow AudioManager, the route is expected to be
    // "unknown". An unknown method or channel is expected to answer notImplemented.
    assertEquals("unknown", call(activity, "brivodor/device", "getOutputRoute").value);
    assertTrue(call(activity, "brivodor/device", "nope").notImplemented);
    assertTrue(call(activity, "brivodor/nothing", "get").notImplemented);
    // Robolectric grants no runtime permissions unless told to, so the microphone permission is
    // expected to be false.
    assertEquals(Boolean.FALSE, call(activity, "brivodor/mic", "hasPermission").value);

    controller.pause().stop().destroy();
    // After destroy, the handlers are detached: the mic method channel answers notImplemented and
    // listen on the stream channel returns false.
    assertTrue(call(activity, "brivodor/mic", "hasPermission").notImplemented);
    assertFalse(activity.messenger.listen("brivodor/mic_stream", null));
  }

  @Test
  public void firstFrameGateHoldsDrawingUntilUiShowsAndStopHidesTheUi() {
    // Only create and start, without resume, so the UI has not been shown yet.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start();
    MainActivity activity = controller.get();
    ViewTreeObserver.OnPreDrawListener gate = activity.delegate.preDrawListener;
    // onPreDraw returning false holds the draw back, and the surface stays fully transparent.
    assertFalse(gate.onPreDraw());
    assertEquals(0f, activity.surface.view.getAlpha(), 0f);

    // Resuming and making the activity visible shows the UI and renders the first frame. This must
    // report fully drawn, make the surface opaque and drop the gate.
    controller.resume().visible();
    assertTrue(shadowOf(activity).getReportFullyDrawn());
    assertTrue(activity.delegate.uiDisplayed);
    assertTrue(activity.delegate.firstFrameRendered);
    assertTrue(activity.renderer.isDisplayingFlutterUi);
    assertEquals(1f, activity.surface.view.getAlpha(), 0f);
    // dispatchOnPreDraw returns true only if some listener cancels the draw, so false here means
    // nothing holds drawing back any more.
    assertFalse(activity.view.getViewTreeObserver().dispatchOnPreDraw());
    assertNull(activity.delegate.preDrawListener);
    // The surface's listener removed itself: a later first frame leaves the surface alone.
    activity.surface.view.setAlpha(0.5f);
    activity.renderer.onFirstFrame();
    assertEquals(0.5f, activity.surface.view.getAlpha(), 0f);

    // Stopping hides the UI again, but firstFrameRendered stays true once it has been set.
    controller.pause().stop();
    assertFalse(activity.delegate.uiDisplayed);
    assertFalse(activity.renderer.isDisplayingFlutterUi);
    assertTrue(activity.delegate.firstFrameRendered);
  }
}
