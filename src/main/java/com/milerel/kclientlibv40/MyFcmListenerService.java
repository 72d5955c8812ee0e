package com.milerel.kclientlibv40;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

/**
 * The app's Firebase Cloud Messaging service. A received push message becomes
 * CDadosCarregados.messagingHandle and is announced in the process with the local broadcast
 * "GCM_Message_Received", which the forms' push receivers handle.
 * <p>
 * Messages that no form handled ("lost" messages) are kept in the JSON file
 * PushLostMessages.json in the app's files folder, oldest first, so a script can look them up
 * later by message id or type. Each entry holds the message id, the type (the topic name for a
 * topic message, otherwise the sender), the date (yyyyMMddHHmmss) and the message's bundle.
 */
public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String LOST_MESSAGES_FILE = "PushLostMessages.json";
    // The oldest lost messages are dropped beyond this count
    private static final int MAX_LOST_MESSAGES = 100;
    private static final String TOPIC_PREFIX = "/topics/";
    private static final Object lostMessagesLock = new Object();
    /**
     * Changed only under lostMessagesLock.
     */
    private static int generatedIdCount = 0;

    /**
     * Called by Firebase for each push message: keeps it as the message being handled and tells
     * the forms through the local broadcast "GCM_Message_Received". When no receiver is
     * registered (no form is listening), the message is saved as a lost message.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Set before the broadcast because receivers read it when the broadcast is delivered
        // later, on the main thread.
        CDadosCarregados.messagingHandle = remoteMessage;
        // sendBroadcast returns false when no registered receiver matches the action, which is
        // what marks the message as lost.
        if (!LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("GCM_Message_Received"))) {
            saveLostMessage(this, remoteMessage);
        }
    }

    /**
     * Shows the message as a system notification opening the app: title, body and tag come from
     * the notification part, else from the data fields "title", "body" and "tag". A message with
     * neither a title nor a body (data only) shows nothing.
     */
    static void handleMessage(CMyFormDlg form, RemoteMessage msg) {
        if (msg == null) {
            return;
        }
        MapLookup data = new MapLookup(msg.getData());
        RemoteMessage.Notification notification = msg.getNotification();
        String title = (notification != null) ? notification.getTitle() : data.lookup("title");
        String text = (notification != null) ? notification.getBody() : data.lookup("body");
        String tag = (notification != null) ? notification.getTag() : data.lookup("tag");
        if (title == null) {
            title = "";
        }
        if (text == null) {
            text = "";
        }
        if (title.equals("") && text.equals("")) {
            return;
        }

        // From Android O on, a notification needs a channel; it is created once, as for the
        // script's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && CDadosCarregados.notificationChannelId.equals("")) {
            CDadosCarregados.notificationChannelId = "NotificationMessage_1";
            NotificationChannel channel = new NotificationChannel(CDadosCarregados.notificationChannelId,
                    CDadosCarregados.notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            form.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        NotificationCompat.Builder nb = new NotificationCompat.Builder(form, CDadosCarregados.notificationChannelId)
                .setSmallIcon(com.sysdevmobile.MSSTabletV50.R.drawable.ic_notification_k)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // Text longer than 40 chars or spread over several lines is shown in the expandable
        // big-text style.
        if (text.contains("\r") || text.contains("\n") || text.length() > 40) {
            nb.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }
        if (notification != null && (notification.getSound() != null || notification.getDefaultSound())) {
            nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        // FLAG_IMMUTABLE only exists from Android M on, and newer Android versions require the
        // mutability to be stated.
        int flags = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0;
        nb.setContentIntent(PendingIntent.getActivity(form, 0, new Intent(form, KClientDlg.class), flags));

        // Without a tag each message gets its own entry; a tag replaces the last one with it.
        NotificationManager manager = (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 0, so the tag alone tells them apart. An uptime tag gives
        // each untagged message its own entry.
        manager.notify((tag == null || tag.equals("")) ? CUtil.LongToString(CUtil.uptimeMillis()) : tag, 0, nb.build());
    }

    /**
     * Appends the message to the lost messages file, unless a message with the same id is already
     * there.
     */
    static void saveLostMessage(Context context, RemoteMessage message) {
        if (message == null) {
            return;
        }
        synchronized (lostMessagesLock) {
            File file = lostMessagesFile(context);
            if (file == null) {
                return;
            }
            JSONArray list = readLostMessages(file);
            String id = message.getMessageId();
            if (id == null || id.equals("")) {
                // A generated id such as "L123456_1" never repeats, so a message without an id is
                // always saved.
                generatedIdCount++;
                id = "L" + CUtil.LongToString(System.currentTimeMillis()) + "_" + CUtil.intToText(generatedIdCount);
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null && id.equals(entry.optString("id"))) {
                    return;
                }
            }
            // The date is the time the message was sent, or now when it does not say
            Calendar cal = Calendar.getInstance();
            // A sent time of 0 means unknown, so the current time is kept.
            if (message.getSentTime() > 0) {
                cal.setTimeInMillis(message.getSentTime());
            }
            try {
                JSONObject bundle = new JSONObject();
                Bundle extras = message.toIntent().getExtras();
                if (extras != null) {
                    for (String key : extras.keySet()) {
                        Object value = extras.get(key);
                        // JSON keeps these types as they are; any other value is stored as its
                        // string and comes back from findMessage as a String.
                        if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Boolean) {
                            bundle.put(key, value);
                        } else if (value != null) {
                            bundle.put(key, String.valueOf(value));
                        }
                    }
                }
                JSONObject entry = new JSONObject();
                entry.put("id", id);
                entry.put("type", typeOf(message));
                entry.put("date", CUtil.formatDateTimeCompact(cal, false));
                entry.put("bundle", bundle);
                // Oldest entries go first, so after the append the list holds at most
                // MAX_LOST_MESSAGES.
                while (list.length() >= MAX_LOST_MESSAGES) {
                    list.remove(0);
                }
                list.put(entry);
            } catch (JSONException ex) {
                return;
            }
            writeLostMessages(file, list);
        }
    }

    /**
     * Deletes every lost message.
     */
    static void clearLostMessages() {
        synchronized (lostMessagesLock) {
            // A null context falls back to CDadosCarregados.appContext.
            File file = lostMessagesFile(null);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Takes a lost message out of the file: the one with the given message id, or the oldest
     * when the id is empty. Fills its type, message id and date and returns it rebuilt from its
     * bundle, or returns null (holders unchanged) when there is no such message.
     */
    static RemoteMessage findMessage(String messageId, StringHolder type, StringHolder msgId, StringHolder date) {
        synchronized (lostMessagesLock) {
            File file = lostMessagesFile(null);
            if (file == null) {
                return null;
            }
            JSONArray list = readLostMessages(file);
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                // Entries are appended in arrival order, so with an empty id the first entry found
                // is the oldest.
                if (entry == null || (!messageId.equals("") && !messageId.equals(entry.optString("id")))) {
                    continue;
                }
                Bundle bundle = new Bundle();
                JSONObject values = entry.optJSONObject("bundle");
                if (values != null) {
                    Iterator<String> keys = values.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = values.opt(key);
                        if (value instanceof Integer) {
                            bundle.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            bundle.putLong(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            bundle.putBoolean(key, (Boolean) value);
                        } else if (value != null) {
                            bundle.putString(key, String.valueOf(value));
                        }
                    }
                }
                type.value = entry.optString("type");
                msgId.value = entry.optString("id");
                date.value = entry.optString("date");
                // A found message is handed out once, as a live message is
                list.remove(i);
                // Writing an empty list deletes the file.
                writeLostMessages(file, list);
                return new RemoteMessage(bundle);
            }
            return null;
        }
    }

    /**
     * Looks up the lost messages of a type: returns how many there are and sets idOut to the
     * message id of the oldest ("" when none). The type may list several types separated by
     * "\r"; an empty type (or "\r" alone) matches every message.
     */
    static int parseValue(StringHolder idOut, String type) {
        idOut.value = "";
        synchronized (lostMessagesLock) {
            File file = lostMessagesFile(null);
            if (file == null) {
                return 0;
            }
            // "A\rB" gives A and B. "\r" alone splits to an empty array and "" to one empty
            // string, so both leave anyType true.
            String[] types = type.split("\r");
            boolean anyType = true;
            for (String t : types) {
                if (!t.equals("")) {
                    anyType = false;
                }
            }
            JSONArray list = readLostMessages(file);
            int count = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                boolean match = anyType;
                for (int j = 0; !match && j < types.length; j++) {
                    // Empty names among others are skipped: "\rA" matches only type A.
                    match = !types[j].equals("") && types[j].equals(entry.optString("type"));
                }
                if (match) {
                    if (count == 0) {
                        // The first match is the oldest, since entries are in arrival order.
                        idOut.value = entry.optString("id");
                    }
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Turns push messages on: enables Firebase's token generation and, when a topic is given,
     * subscribes to it.
     */
    static void register(String topic) {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(true);
        if (!topic.equals("")) {
            // The returned Task is not awaited, so the subscription completes in the background.
            messaging.subscribeToTopic(topic);
        }
    }

    /**
     * Turns push messages off: disables token generation and deletes the instance id, which
     * invalidates the token and its topic subscriptions. Blocks; a failure is ignored.
     */
    static void unregister() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException ex) {
        }
    }

    // The lost messages file under the app's files folder; null when no context is known yet.
    private static File lostMessagesFile(Context context) {
        Context ctx = (context != null) ? context : CDadosCarregados.appContext;
        if (ctx == null) {
            return null;
        }
        return new File(ctx.getFilesDir(), LOST_MESSAGES_FILE);
    }

    // The message's type: the topic name for a topic message, otherwise the sender.
    private static String typeOf(RemoteMessage message) {
        String from = message.getFrom();
        if (from == null) {
            return "";
        }
        // "/topics/news" gives "news".
        return from.startsWith(TOPIC_PREFIX) ? from.substring(TOPIC_PREFIX.length()) : from;
    }

    // A missing or unreadable file reads as an empty list.
    private static JSONArray readLostMessages(File file) {
        if (!file.exists()) {
            return new JSONArray();
        }
        try {
            FileInputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A malformed file reads as an empty list, so the next save overwrites it.
            return new JSONArray(out.toString("UTF-8"));
        } catch (IOException | JSONException ex) {
            return new JSONArray();
        }
    }

    private static void writeLostMessages(File file, JSONArray list) {
        // An empty list deletes the file instead of writing "[]".
        if (list.length() == 0) {
            file.delete();
            return;
        }
        try {
            // The whole file is rewritten. A write failure is ignored, and a partly written file
            // later reads as an empty list.
            FileOutputStream out = new FileOutputStream(file, false);
            try {
                out.write(list.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException ex) {
        }
    }
}
