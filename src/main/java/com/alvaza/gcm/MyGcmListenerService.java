/*
 * Receives GCM downstream messages, decides whether each one is shown, and posts a notification
 * whose tap opens GcmMsgActivity with the message text. A message whose "lang" equals the device's
 * three-letter ISO language goes on to the notification step, and its id is recorded. A message in
 * another language is dropped if its id equals the last recorded one or its "is_last" value is
 * "false". The last recorded id is kept in default SharedPreferences under "gcm_displayed_id".
 */
package com.alvaza.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Locale;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    /**
     * Held from reading the stored id through writing it, so two deliveries handled on this
     * instance at once cannot both act on the same old value.
     */
    final Object mServiceLock = new Object();

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String messagelang = data.getString("lang");

        String messageid = data.getString("message_id");
        String messageislast = data.getString("is_last");

        String lang = "";
        // getISO3Language throws when the locale has no three-letter code; the catch keeps that
        // from ending the delivery.
        try {
            lang = Locale.getDefault().getISO3Language();
        } catch (Exception e) {
            lang = "";
        }

        Log.d(TAG, "From: " + from);
        Log.d(TAG, "messageId: " + messageid);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "messageLang: " + messagelang);
        Log.d(TAG, "messageIsLast: " + messageislast);
        Log.d(TAG, "deviceLang: " + lang);

        synchronized (mServiceLock) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            if (sharedPreferences != null) {
                Log.d(TAG, "sharedPreferences is not null");
                // This test is also false when the message has no "lang" entry, so such messages
                // take the filtering path.
                if (!lang.equals(messagelang)) {
                    String previousDisplayedId = sharedPreferences.getString("gcm_displayed_id", "");

                    Log.d(TAG, "not a proper language");
                    Log.d(TAG, "storedGcmId:" + previousDisplayedId);

                    // Example: the device language is "eng", the message lang is "fra" and
                    // message_id is "7". If "7" is already stored, the message is dropped here.
                    // Otherwise an is_last of "false" drops it, and "true" lets it through and
                    // stores "7".
                    if (previousDisplayedId.equals(messageid)) {
                        Log.d(TAG, "storedGcmId == messageId");
                        return;
                    } else if (messageislast.equals("false")) {
                        Log.d(TAG, "messageIsLast == false");
                        return;
                    }
                } else {
                    Log.d(TAG, "proper language");
                }

                // Matching-language messages record their id too, so a later copy with the same id
                // in another language is dropped. commit() writes at once and returns its success,
                // which is only logged, so the notification is posted even if the write fails.
                boolean isSavePrefence = sharedPreferences.edit()
                        .putString("gcm_displayed_id", messageid).commit();
                Log.d(TAG, "gcm_displayed_id is commited:" + isSavePrefence);
            } else {
                Log.d(TAG, "sharedPreferences is null");
                // With no preferences there is no record of shown ids, so only the is_last check
                // applies.
                if (messageislast.equals("false")) {
                    return;
                }
            }
        }

        // Both branches are empty, so topic and direct messages are handled the same way.
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        sendNotification(message);
    }

    /**
     * Create and show a simple notification containing the received GCM
     * message.
     *
     * @param lastMessage GCM message received.
     */
    private void sendNotification(final String lastMessage) {
        Intent intent = new Intent(this, GcmMsgActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // GcmMsgActivity reads this extra for its dialog text.
        intent.putExtra("message", lastMessage);

        // The fixed request code with FLAG_ONE_SHOT lets the intent launch the activity only once;
        // FLAG_UPDATE_CURRENT puts this message in it when an earlier one was not tapped.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 20151116, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        final String pkgName = getPackageName();
        // The icon is resolved by name against this app's package at run time. A result of 0 means
        // no drawable named app_icon exists, and the message is then dropped with no notification.
        final int icon = getResources().getIdentifier("app_icon", "drawable", pkgName);

        if (icon == 0) {
            Log.d("RegIntentService", "icon not exist");
            return;
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon)
                .setContentTitle("Attack On").setContentText(lastMessage).setAutoCancel(true).setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed notification id makes each new notification replace the one still shown rather
        // than add another.
        notificationManager.notify(20151116, notificationBuilder.build());
    }
}
