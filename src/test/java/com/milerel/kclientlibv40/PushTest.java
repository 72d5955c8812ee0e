package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sysdevmobile.MSSTabletV50.KClientDlg;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A push message given to MyFcmListenerService.onMessageReceived: with form 1 open and push
 * messages enabled (MFTER PUSH_NOTIFICATION_ENABLED = 1) the form's receiver shows it as a
 * notification; with no receiver it is saved in PushLostMessages.json.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Same data on every message; only the id differs, so two calls with one id test that it is
     * kept once.
     */
    private static RemoteMessage message(String id) {
        return new RemoteMessage.Builder("to").setMessageId(id)
                .addData("title", "Order ready").addData("body", "Your order 12 is ready").addData("kind", "order").build();
    }

    /**
     * Built through Robolectric so onCreate runs and the service has a context for getFilesDir.
     */
    private static MyFcmListenerService service() {
        return Robolectric.buildService(MyFcmListenerService.class).create().get();
    }

    /** Starts form 1 as ScriptTest does, with the given MFTER settings (name, value pairs) added first. */
    private CMyFormDlg openForm1(String... settings) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = ExampleProject.install(new File("example").getAbsoluteFile(), app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(data, "Example.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Settings are name, value pairs: an odd count throws at settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            db.execSQL("Insert Into MFTER (TERPAR, TERVAL) Values (?, ?)", new Object[] { settings[i], settings[i + 1] });
        }
        db.close();
        CDadosCarregados.enabled = true;
        // Kept in opened so the @After method can destroy the form and its receiver.
        opened = Robolectric.buildActivity(CMyFormDlg.class, ExampleProject.startLauncher()).setup();
        // Runs what the setup posted to the main looper before the test sends a message.
        shadowOf(Looper.getMainLooper()).idle();
        return opened.get();
    }

    // LocalBroadcastManager outlives a test: the form is destroyed so its push receiver goes too
    private ActivityController<CMyFormDlg> opened;

    @After
    public void closeTheForm() {
        // Null when the test opened no form, as in the lost-message test.
        if (opened != null) {
            opened.pause().stop().destroy();
        }
    }

    @Test
    public void withTheFormListeningTheMessageIsPostedAsANotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        openForm1("PUSH_NOTIFICATION_ENABLED", "1");

        // Called on the test thread; the idle below delivers what it posted to the main looper.
        service().onMessageReceived(message("m1"));
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Order ready", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order 12 is ready", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification must use the channel the library created.
        assertEquals(CDadosCarregados.notificationChannelId, n.getChannelId());
        Intent back = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(KClientDlg.class.getName(), back.getComponent().getClassName());
        // handled once: the pending message is cleared, nothing saved as lost
        assertNull(CDadosCarregados.messagingHandle);
        assertTrue(!new File(app.getFilesDir(), "PushLostMessages.json").exists());
    }

    /** With PUSH_NOTIFICATION_SAVE_LOST_MESSAGES = 1 the listening form also keeps the message as lost. */
    @Test
    public void withNoFormListeningTheMessageIsSavedAsLost() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MyFcmListenerService service = service();
        // No form is opened here, so nothing receives the message and it goes to
        // PushLostMessages.json.
        service.onMessageReceived(message("m2"));
        service.onMessageReceived(message("m2"));   // the same id is kept once
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        File lost = new File(service.getFilesDir(), "PushLostMessages.json");
        JSONArray list = new JSONArray(new String(Files.readAllBytes(lost.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, list.length());
        JSONObject entry = list.getJSONObject(0);
        assertEquals("m2", entry.getString("id"));
        // Only the date's length is checked, so the result does not depend on the clock.
        assertEquals(14, entry.getString("date").length());
        assertEquals("order", entry.getJSONObject("bundle").getString("kind"));
        assertEquals("Order ready", entry.getJSONObject("bundle").getString("title"));
    }

    /**
     * Form 12 (example/form12.sql) handles the push event S_(13): open as the current form, the
     * message runs its script, whose op 541 puts the message id and the data fields 'title' and
     * 'kind' into its targets (label 1 shows them), then the message is posted as a notification.
     */
    @Test
    public void theCurrentFormsPushEventGetsTheMessageFields() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File data = ExampleProject.install(new File("example").getAbsoluteFile(), app);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(data, "Example.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("Insert Into MFTER (TERPAR, TERVAL) Values (?, ?)", new Object[] { "PUSH_NOTIFICATION_ENABLED", "1" });
        db.close();
        Intent twelfth = ExampleProject.startLauncher();
        // The PAGIDJ extra makes the launcher intent open form 12 instead of form 1.
        twelfth.putExtra("PAGIDJ", 12);
        opened = Robolectric.buildActivity(CMyFormDlg.class, twelfth).setup();
        shadowOf(Looper.getMainLooper()).idle();
        TextView label = (TextView) opened.get().controls.findControl(1).getView();

        service().onMessageReceived(message("m3"));
        String expected = "Order ready (order) m3";
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The script sets the label before the notification is posted, so both are awaited; the
        // asserts below report a timeout.
        ExampleProject.serveUntil(() -> label.getText().toString().equals(expected) && shadowOf(manager).size() > 0, 5);
        assertEquals(expected, label.getText().toString());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Order ready", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Cleared once the form's script has handled the message.
        assertNull(CDadosCarregados.messagingHandle);
    }
}
