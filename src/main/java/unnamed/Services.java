package unnamed;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.guanelfi.testpilot15.ReminderReceiver;

import java.util.Calendar;
import java.util.Map;

public final class Services {
    /**
     * Both instances share the same stateless methods, so which one is called makes no difference.
     */
    public static final Services reminders = new Services();
    public static final Services preferences = new Services();

    public void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but later reads in this process see the value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public Map applyReminders(Context context, ReminderSettings settings) {
        // Validation comes first, so invalid hours neither clear nor schedule anything.
        String error = settings.quietHoursError();
        if (error != null) {
            return MapUtils.of(new KeyValue("state", "invalid"), new KeyValue("error", error));
        }
        // Any one of the three flags being false cancels both the alarm and the notification.
        if (!settings.enabled || !settings.sessionActive || !settings.hasActiveTests) {
            clearReminders(context);
            return MapUtils.of(new KeyValue("state", "disabled"));
        }
        // First alarm at quietEnd:00 today, or tomorrow if that time is now or past. For example,
        // quiet_end 8 at 09:30 gives 08:00 the next day.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, settings.quietEnd);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Inexact repeating: the system may shift delivery, so next_reminder is the requested
        // time, not the actual one.
        context.getSystemService(AlarmManager.class).setInexactRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reminder(context));
        return MapUtils.of(new KeyValue("state", "scheduled"), new KeyValue("next_reminder", next.getTimeInMillis()));
    }

    public void clearReminders(Context context) {
        // Finds the alarm because reminder() builds an equal PendingIntent.
        context.getSystemService(AlarmManager.class).cancel(reminder(context));
        context.getSystemService(NotificationManager.class).cancel(ReminderReceiver.NOTIFICATION_ID);
    }

    /**
     * Same request code, target and flags on every call, so schedule and cancel refer to the same
     * alarm.
     */
    private static PendingIntent reminder(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class), PendingIntent.FLAG_IMMUTABLE);
    }
}
