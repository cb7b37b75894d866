/*
 * Registers a notification channel, builds an ongoing, low-priority, silent notification through a
 * chain of version-gated builder calls, and promotes the service to the foreground with it. It
 * then takes a partial wake lock, which onDestroy releases. Returning START_STICKY asks the system
 * to recreate the service after it is killed, and onBind returns null, so the service can be
 * started but not bound.
 */
package com.brivodor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import audio.PlatformCompat;

import collection.CompactArraySet;

import java.util.ArrayList;
import java.util.Iterator;

import notifications.BubbleHelper;
import notifications.ChannelHelper;
import notifications.GroupHelper;
import notifications.IconHelper;
import notifications.InputHelper;
import notifications.StyleHelper;

/**
 * Foreground service that shows an ongoing playback notification and holds a
 * partial wake lock while it runs.
 */
public final class AudioForegroundService extends Service {

  /**
   * Fixed id, so each startForeground call replaces the same notification instead of adding
   * another.
   */
  private static final int NOTIFICATION_ID = 1001;

  /**
   * Set only at the end of onCreate and released in onDestroy.
   */
  public PowerManager.WakeLock wakeLock;

  @Override
  public final void onCreate() {
    super.onCreate();
    // Channel for the playback notification.
    PlatformCompat.prepareChannel();
    NotificationChannel chan = PlatformCompat.createChannel();
    PlatformCompat.configureChannel(chan);
    PlatformCompat.applyChannelOptions(chan);
    // Re-registering an existing channel id does not create a second channel, so running onCreate
    // again is harmless.
    getSystemService(NotificationManager.class).createNotificationChannel(chan);

    ArrayList actions = new ArrayList<>();
    ArrayList persons = new ArrayList<>();
    ArrayList invisibleActions = new ArrayList<>();
    Notification notification = new Notification();
    notification.when = System.currentTimeMillis();
    notification.audioStreamType = Notification.STREAM_DEFAULT;
    ArrayList people = new ArrayList<>();
    CharSequence title = "BrivoDor";
    // Text longer than 5120 characters is cut to that length. The literal is far shorter, so it is
    // used whole.
    if ("BrivoDor".length() > 5120) {
      title = "BrivoDor".subSequence(0, 5120);
    }
    CharSequence text = "Reproduciendo audio sincronizado";
    if ("Reproduciendo audio sincronizado".length() > 5120) {
      text = "Reproduciendo audio sincronizado".subSequence(0, 5120);
    }
    notification.icon = android.R.drawable.ic_media_play;
    // Ongoing, read back below through setOngoing; the other flags read there stay clear, so
    // only-alert-once, auto-cancel and full-screen are off.
    notification.flags |= Notification.FLAG_ONGOING_EVENT;
    Bundle extras = new Bundle();
    int sdk = Build.VERSION.SDK_INT;
    Notification.Builder builder;
    if (sdk >= 26) {
      // On API 26+ the notification goes to channel id brivodor_audio, and a channel with that id
      // has to exist before startForeground.
      builder = ChannelHelper.createBuilder(this, "brivodor_audio");
    } else {
      builder = new Notification.Builder(this);
    }
    // Most values are copied from a bare Notification and are still null or zero. Only the time,
    // icon, ongoing flag, title and text carry content.
    builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
        .setContent(notification.contentView).setTicker(notification.tickerText, null)
        .setVibrate(notification.vibrate)
        .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
        .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
        .setContentTitle(title).setContentText(text).setContentInfo(null).setContentIntent(null)
        .setDeleteIntent(notification.deleteIntent)
        .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
        .setNumber(0).setProgress(0, 0, false);
    IconHelper.setLargeIcon(builder, null);
    // From API 26 the channel importance takes the priority's place.
    builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_LOW);
    Iterator actionIterator = actions.iterator();
    if (actionIterator.hasNext()) {
      actionIterator.next().getClass();
      throw new ClassCastException();
    }
    // Shows the time taken from currentTimeMillis when onCreate ran.
    builder.setShowWhen(true);
    GroupHelper.setLocalOnly(builder, false);
    GroupHelper.setGroup(builder, null);
    GroupHelper.setSortKey(builder, null);
    GroupHelper.setGroupSummary(builder, false);
    StyleHelper.setCategory(builder, null);
    StyleHelper.setColor(builder, Notification.COLOR_DEFAULT);
    // On a secure lock screen only a redacted form of the notification is shown.
    StyleHelper.setVisibility(builder, Notification.VISIBILITY_PRIVATE);
    StyleHelper.setPublicVersion(builder, null);
    StyleHelper.setSound(builder, notification.sound, notification.audioAttributes);
    // Older releases get the people merged into one de-duplicated list.
    if (sdk < 28) {
      int personCount = persons.size();
      ArrayList personUris = new ArrayList<>(personCount);
      Iterator personIterator = persons.iterator();
      if (personIterator.hasNext()) {
        personIterator.next().getClass();
        throw new ClassCastException();
      }
      int uriCount = personUris.size();
      int total = people.size() + uriCount;
      CompactArraySet merged = new CompactArraySet();
      // Both source lists are empty here, so total is 0 and the set takes the shared empty arrays
      // instead of allocating.
      if (total == 0) {
        merged.hashes = CompactArraySet.EMPTY_HASHES;
        merged.entries = CompactArraySet.EMPTY_ENTRIES;
      } else {
        merged.allocate(total);
      }
      merged.count = 0;
      merged.addAll(personUris);
      merged.addAll(people);
      // people is replaced by the merged set, so an entry present in both lists appears once.
      people = new ArrayList<>(merged);
    }
    if (!people.isEmpty()) {
      int size = people.size();
      int index = 0;
      // Each entry is cast to String before it is added as a person.
      while (index < size) {
        Object entry = people.get(index);
        index++;
        StyleHelper.addPerson(builder, (String) entry);
      }
    }
    Bundle builderExtras;
    // invisibleActions is empty, so builderExtras stays null and setExtras receives null.
    if (invisibleActions.size() > 0) {
      builderExtras = new Bundle();
      Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
      if (carExtensions == null) {
        carExtensions = new Bundle();
      }
      Bundle carExtensionsCopy = new Bundle(carExtensions);
      Bundle actionBundles = new Bundle();
      if (invisibleActions.size() > 0) {
        if (invisibleActions.get(0) == null) {
          new Bundle();
          throw null;
        }
        throw new ClassCastException();
      }
      carExtensions.putBundle("invisible_actions", actionBundles);
      carExtensionsCopy.putBundle("invisible_actions", actionBundles);
      builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
      extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
    } else {
      builderExtras = null;
    }
    int sdkLevel = Build.VERSION.SDK_INT;
    builder.setExtras(builderExtras);
    InputHelper.setRemoteInputHistory(builder, null);
    if (sdkLevel >= 26) {
      ChannelHelper.setBadgeIconType(builder, Notification.BADGE_ICON_NONE);
      ChannelHelper.setSettingsText(builder, null);
      ChannelHelper.setShortcutId(builder, null);
      ChannelHelper.setTimeoutAfter(builder, 0L);
      ChannelHelper.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_ALL);
      // The channel id is a non-empty literal, so on API 26 and above sound, defaults, lights and
      // vibration are always cleared on the builder.
      if (!TextUtils.isEmpty("brivodor_audio")) {
        builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
      }
    }
    if (sdkLevel >= 28) {
      Iterator personIterator = persons.iterator();
      if (personIterator.hasNext()) {
        personIterator.next().getClass();
        throw new ClassCastException();
      }
    }
    if (sdkLevel >= 29) {
      BubbleHelper.setAllowSystemGeneratedContextualActions(builder, true);
      BubbleHelper.setBubbleMetadata(builder, null);
    }
    // Silent notification: no sound, no vibration.
    builder.setVibrate(null);
    builder.setSound(null);
    // Clears the default sound and vibration, and also writes the result back into
    // notification.defaults.
    builder.setDefaults(notification.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
    if (sdkLevel >= 26) {
      // isEmpty(null) is true, so the group is always "silent"; with GROUP_ALERT_SUMMARY a
      // non-summary member of the group makes no sound.
      if (TextUtils.isEmpty(null)) {
        GroupHelper.setGroup(builder, "silent");
      }
      ChannelHelper.setGroupAlertBehavior(builder, Notification.GROUP_ALERT_SUMMARY);
    }
    Notification built;
    // Both branches build the same way; only the branch below API 26 edits the result afterwards.
    if (sdkLevel >= 26) {
      built = builder.build();
    } else {
      built = builder.build();
      // Below API 26 the same silence is applied by hand to a grouped notification that is not a
      // summary.
      if (GroupHelper.getGroup(built) != null && (built.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
        built.sound = null;
        built.vibrate = null;
        built.defaults &= ~(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
      }
    }

    // Called in onCreate so the service enters the foreground soon after the activity's
    // startForegroundService call, as API 26 and above require.
    startForeground(NOTIFICATION_ID, built);

    // Partial wake lock keeps the CPU running when the screen turns off.
    PowerManager pm = getSystemService(PowerManager.class);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BrivoDor::AudioWakeLock");
    // 10-hour timeout.
    wakeLock.acquire(10 * 60 * 60 * 1000L);
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // The intent is ignored. When the system restarts a sticky service it passes a null intent,
    // and onCreate builds the notification and wake lock again.
    return START_STICKY;
  }

  @Override
  public final void onDestroy() {
    // Guards against onCreate having stopped before the lock was assigned.
    if (wakeLock != null) {
      wakeLock.release();
    }
    super.onDestroy();
  }

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }
}
