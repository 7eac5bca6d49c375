package com.guanelfi.testpilot15;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts the reminder when the alarm scheduled by Services fires. It always uses NOTIFICATION_ID,
 * so repeated alarms replace the notification instead of stacking.
 */
public final class ReminderReceiver extends BroadcastReceiver {
    /**
     * Services.clearReminders cancels the notification by this same id.
     */
    public static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26. Creating an existing channel again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("reminders", "Recordatorios", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "reminders") : new Notification.Builder(context);
        // Tapping opens MainActivity, and auto-cancel then removes the notification.
        PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle("Pruebas pendientes").setContentText("Tienes pruebas activas: abre la app para continuar.").setContentIntent(open).setAutoCancel(true).build());
    }
}
