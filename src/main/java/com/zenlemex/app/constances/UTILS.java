/*
 * Gathers small helpers that act through the caller's Context: logging, a short toast, an OK-only
 * dialog, a connectivity check with its matching alert, and a high-importance notification with
 * sound. Each helper acts immediately and keeps no state of its own.
 */
package com.zenlemex.app.constances;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class UTILS {

    public static void Log_e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void DisplayToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showNotificationDialog(Context context, String message) {
        // A null button listener means OK only dismisses the dialog; the context must be an
        // Activity for a dialog window to show.
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info, which counts as offline, as does a network that is
        // present but not yet connected.
        return info != null && info.isConnected();
    }

    public static void showNetworkAlertDialog(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("No Internet Connection")
                .setMessage("There is no internet connection. Please connect and try again.")
                .setPositiveButton("OK", null)
                .show();
    }

    public static void generateNotificationAcousticForEightDirection(Context context, String message, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists adds no second one, so every call leaves a
        // single shield_alerts channel, which the builder below needs.
        nm.createNotificationChannel(new NotificationChannel("shield_alerts", "Shield alerts", NotificationManager.IMPORTANCE_HIGH));
        Notification notification = new Notification.Builder(context, "shield_alerts")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("Shield alert")
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .build();
        // The id decides replacement: posting again with the same id updates that notification
        // instead of adding another.
        nm.notify(id, notification);
    }
}
