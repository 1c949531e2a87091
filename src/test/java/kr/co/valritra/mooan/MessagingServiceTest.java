/*
 * Tests hand MessagingService a data message and inspect the one notification it posts, through
 * Robolectric's notification shadow. They check its channel, title and text, the MainActivity
 * intent it opens, and whether a sub_img turns it into a big-picture notification. Images come
 * from a loopback ServerSocket that answers one request per serveOnce call on its own thread. The
 * future it returns reports whether the app closed the connection after reading the reply.
 */
package kr.co.valritra.mooan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import kr.co.valritra.mooan.activity.MainActivity;
import kr.co.valritra.mooan.firebase.MessagingService;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    /**
     * When a BigPictureStyle is applied, Notification stores that style's class name under
     * EXTRA_TEMPLATE, so comparing against it tells whether the style was used.
     */
    private static final String BIG_PICTURE = Notification.BigPictureStyle.class.getName();

    /**
     * Each call sets up a fresh service. The sub_img test calls this twice and still expects
     * exactly one notification, so the second message must replace the first rather than add to
     * it.
     */
    private Notification receive(String url, String subImg) {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "새 회차");
        data.put("ticker", "12화가 올라왔습니다");
        data.put("url", url);
        // Tests without an image pass null, which goes into the map as a null value rather than a
        // missing key.
        data.put("sub_img", subImg);
        service.onMessageReceived(new RemoteMessage(data));
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(1, notifications.size());
        return notifications.getNotification(0);
    }

    private static String opened(Notification notification) {
        // Robolectric keeps the intent a PendingIntent was built from, so the test can read where
        // tapping the notification leads without launching anything.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void messageBecomesNotificationOpeningItsUrl() {
        Notification notification = receive("https://m.comicsite.example/view/12", null);
        assertEquals("Valritra_noti", notification.getChannelId());
        assertEquals("새 회차", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("12화가 올라왔습니다", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://m.comicsite.example/view/12", opened(notification));
    }

    @Test
    public void emptyUrlOpensHomePage() {
        // An empty url extra on the message must still open the home page; this checks that path
        // when the url arrives by push rather than from the activity's own intent.
        assertEquals("https://m.comicsite.example/", opened(receive("", null)));
    }

    /** Serves one response on a kept-alive connection; the future tells whether the app closed it. */
    private static Future<Boolean> serveOnce(ServerSocket images, String status, byte[] body) {
        // The task blocks in accept on the thread started below until the service connects to
        // fetch the image.
        FutureTask<Boolean> served = new FutureTask<>(() -> {
            try (Socket socket = images.accept()) {
                // This 3 s limit bounds both reading the request headers and the close check after
                // the reply.
                socket.setSoTimeout(3000);
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Reads lines up to the blank line that ends the headers. If the client closes
                // first, readLine gives null, the loop throws, and get() fails with an
                // ExecutionException.
                while (!request.readLine().isEmpty()) { }
                OutputStream response = socket.getOutputStream();
                // Content-Length tells the client where the body ends, so it can finish reading
                // without the server closing the kept-alive connection.
                response.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes());
                response.write(body);
                response.flush();
                try {
                    // Once the reply is sent, read gives -1 only after the client closes its side.
                    // A timeout after 3 s means the app left the connection open, which counts as
                    // false.
                    return request.read() == -1;
                } catch (SocketTimeoutException stillOpen) {
                    return false;
                }
            }
        });
        new Thread(served).start();
        return served;
    }

    @Test
    public void subImgGivesBigPictureUnlessItFailsAndClosesItsConnection() throws Exception {
        // A real PNG is served so that decoding succeeds. The path is relative to the working
        // directory, so the test must run from the module root.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/ic_launcher.png"));
        // Port 0 picks a free port; a backlog of 1 is enough because each serveOnce accepts a
        // single connection on loopback only.
        try (ServerSocket images = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String base = "http://127.0.0.1:" + images.getLocalPort();
            // The server task is started before receive, so a thread is already waiting in accept
            // when the service asks for the image.
            Future<Boolean> closed = serveOnce(images, "200 OK", png);
            Notification picture = receive("", base + "/sub.png");
            assertEquals(BIG_PICTURE, picture.extras.getString(Notification.EXTRA_TEMPLATE));
            // get() waits for the server thread, so this can take up to the 3 s read timeout when
            // the connection is left open.
            assertTrue(closed.get());
            // The failure case answers 404 with a text body. The notification must still arrive
            // with its title but without the big picture, and the connection must be closed as
            // well.
            closed = serveOnce(images, "404 Not Found", "missing".getBytes());
            Notification plain = receive("", base + "/missing.png");
            assertNotEquals(BIG_PICTURE, plain.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("새 회차", plain.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(closed.get());
        }
    }
}
