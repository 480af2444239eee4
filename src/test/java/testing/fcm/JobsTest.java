/*
 * Robolectric tests drive MainActivity, the app's messaging service and FCM_Activity. They check
 * what the screen shows, what is written to shared preferences, which topic is subscribed, the
 * notification posted and the HTTPS form sent on a button press. Each activity test starts through
 * launch, which builds a launcher intent that can carry a push command in its extras. shown and
 * assertRegisteredView turn view visibility and text into one string that can be compared. post
 * runs a local HTTPS server that the JVM trust store accepts, clicks a button and returns the
 * recorded body with the random token masked.
 */
package testing.fcm;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Robolectric's application for this test; the tests seed and read preferences through it
     * under one file name with mode 0 (private).
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPreferenceFileName", 0);

    /**
     * Extras are added only when command is non-null, so launch(null, null) acts like a plain
     * launcher start; setup() runs create, start and resume so the views are laid out.
     */
    private static MainActivity launch(String mycall, String command) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (command != null) intent.putExtra("mycall", mycall).putExtra("command", command);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The texts of the given views, "-" for one not shown. */
    private static String shown(Activity activity, int... ids) {
        // Each entry ends with a bar, so a view reading A followed by a hidden view gives "A|-|";
        // isShown is also false when an ancestor is hidden.
        String texts = "";
        for (int id : ids) {
            TextView view = activity.findViewById(id);
            texts += (view.isShown() ? view.getText() : "-") + "|";
        }
        return texts;
    }

    private static void assertRegisteredView(Activity activity, String call, String sound, int color) {
        // When registered, the call label holds the call and editCall shows a fixed caption. The
        // password fields, textView3 and the send button are hidden, and only the sound button
        // shows its state.
        assertEquals(call + "|Registrerat call:|-|-|-|-|" + sound + "|", shown(activity, R.id.Input_Call, R.id.editCall,
                R.id.Input_Passwd, R.id.editPasswd, R.id.textView3, R.id.button_skicka, R.id.button_Sound));
        // Once registered, the call can no longer be typed over.
        assertFalse(activity.findViewById(R.id.Input_Call).isFocusable());
        // The background must be a ColorDrawable or the cast fails; the expected colour is
        // resolved from the resource through the activity.
        assertEquals(activity.getColor(color), ((ColorDrawable) activity.findViewById(R.id.button_Sound).getBackground()).getColor());
    }

    @Test
    public void firstLaunchShowsTheFormAndSubscribes() {
        // The messaging singleton is static and keeps its topics across tests, so it is emptied to
        // prove that this launch subscribes.
        FirebaseMessaging.getInstance().topics.clear();
        assertEquals("|Call:||L\u00f6senord:|Registrera ditt call.|Skicka|-|", shown(launch(null, null), R.id.Input_Call,
                R.id.editCall, R.id.Input_Passwd, R.id.editPasswd, R.id.textView3, R.id.button_skicka, R.id.button_Sound));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("SMFF"));
        // The token is random for each run, so it is compared with the instance's own token rather
        // than a literal.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.getString("token", null));
    }

    @Test
    public void registeredLaunchShowsTheSoundState() {
        // commit writes synchronously, so the activity sees these values when it starts; Sound "1"
        // means on and green, "0" means off and red.
        prefs.edit().putString("registred", "yes").putString("MyCall", "SM0ABC").putString("Sound", "1").commit();
        assertRegisteredView(launch(null, null), "SM0ABC", "Ljud P\u00e5", R.color.lightGreen);
        prefs.edit().putString("Sound", "0").commit();
        assertRegisteredView(launch(null, null), "SM0ABC", "Ljud Av", R.color.lightRed);
    }

    @Test
    public void pushCommandsRegisterAndSetSound() {
        MainActivity activity = launch("SM0XYZ", "Registrerad");
        // shown yields "Registrerad|" for the status view, and the stored flag is appended to it.
        assertEquals("Registrerad|yes", shown(activity, R.id.textView) + prefs.getString("registred", null));
        assertRegisteredView(activity, "SM0XYZ", "Ljud Av", R.color.lightRed);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("SMFF"));
        // A Sound command with mycall "1" turns sound on, while the stored call stays SM0XYZ, as
        // the next line checks.
        assertRegisteredView(launch("1", "Sound"), "SM0XYZ", "Ljud P\u00e5", R.color.lightGreen);
        assertEquals("SM0XYZ", prefs.getString("MyCall", null));
    }

    @Test
    public void pushMessageShowsNotification() {
        // Resolving the messaging action checks that the manifest routes pushes to this package's
        // own service.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage("testing.fcm");
        assertEquals(FirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // The data map carries the text under the key message.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "Larm")));
        // The notification is expected under id 0.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("SMFF FCM|Larm", notification.extras.get(Notification.EXTRA_TITLE) + "|" + notification.extras.get(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.logga, notification.getSmallIcon().getResId());
        // Auto-cancel must be set so that a tap removes the notification.
        assertNotEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void notificationScreenSetsToolbarAndFinishes() {
        // By the end of setup() the screen must have installed a support toolbar and already
        // called finish.
        FCM_Activity activity = Robolectric.buildActivity(FCM_Activity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertTrue(activity.isFinishing());
    }

    /** Clicks the button while the register server's stand-in listens where the hosts file puts notify.example. */
    private static String post(Activity activity, int button) throws Exception {
        // One certificate serves both sides: the server presents it and the client trusts it. Its
        // alternative name must match the host the app contacts.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("notify.example").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("notify", certificate.certificate());
        File file = File.createTempFile("trust", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "secret".toCharArray());
        }
        // Pointing the JVM's default trust store at the temporary PKCS12 file lets the app's HTTPS
        // connection accept the generated certificate.
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        // A single empty response answers the one expected request.
        server.enqueue(new MockResponse());
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        activity.findViewById(button).performClick();
        // Waits up to 20 seconds for the click's request to arrive before the server is stopped.
        RecordedRequest request = server.takeRequest(20, TimeUnit.SECONDS);
        server.shutdown();
        // The activity finishes itself after sending.
        assertTrue(activity.isFinishing());
        assertEquals("POST /firebase/register.php HTTP/1.1", request.getRequestLine());
        // The random token is replaced with TOKEN so the body can be compared as a literal.
        return request.getBody().readUtf8().replace(FirebaseInstanceId.getInstance().getToken(), "TOKEN");
    }

    @Test
    public void registerPostsCallPasswordAndToken() throws Exception {
        MainActivity activity = launch(null, null);
        ((TextView) activity.findViewById(R.id.Input_Call)).setText("SM0ABC");
        ((TextView) activity.findViewById(R.id.Input_Passwd)).setText("hemligt");
        // The fields are sent form-encoded in the order user, password, token.
        assertEquals("user=SM0ABC&password=hemligt&token=TOKEN", post(activity, R.id.button_skicka));
        // Registering turns sound on.
        assertEquals("1", prefs.getString("Sound", null));
    }

    @Test
    public void soundButtonPostsToken() throws Exception {
        prefs.edit().putString("registred", "yes").commit();
        // With only the registered flag stored, user and password go out empty and only the token
        // has a value.
        assertEquals("user=&password=&token=TOKEN", post(launch(null, null), R.id.button_Sound));
    }
}
