/*
 * Tests the install registration that MainActivity's first run triggers. Each test gets a
 * ConfigServer on a free loopback port, named in the app's "site" preference. Posts complete off
 * the test thread, so the tests poll with await until the server has recorded uid 1 and the app
 * holds that uid. The cases cover the token fetched at start, the install referrer, the uid the
 * server returns, token rotation, the push flag, and a reply that carries no uid.
 */
package kr.co.valritra.mooan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.valritra.mooan.activity.MainActivity;
import kr.co.valritra.mooan.comm.App;
import kr.co.valritra.mooan.firebase.MessagingService;
import site.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private ConfigServer site;
    private final App app = App.getApp();

    @Before
    public void pointAppAtStandIn() throws Exception {
        // Port 0 lets the system pick a free port. The preference is built from the port actually
        // bound and ends in "/".
        site = new ConfigServer(0);
        app.setPreference("site", "http://127.0.0.1:" + site.server.getAddress().getPort() + "/");
    }

    @After
    public void stopStandIn() {
        // A delay of 0 stops the server without waiting for open exchanges, so each test's server
        // is gone before the next one binds.
        site.server.stop(0);
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s in all. The final assert makes a timeout fail the
     * test instead of passing unnoticed.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private Map<String, String> firstRun() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh server per test starts numbering at 0, so the first post that sends uid 0
        // becomes uid 1.
        await(() -> site.installs.containsKey(1) && app.getUid() == 1);
        return site.installs.get(1);
    }

    @Test
    public void startStoresFetchedToken() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), app.getPreference("token", ""));
    }

    @Test
    public void firstRunPostsReferrerAndStoresGivenUid() throws Exception {
        // setPackage makes the broadcast explicit, so it reaches only this app's receivers.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(app.getPackageName()).putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        app.onCreate(); // App starts again with the stored token and referrer
        Map<String, String> post = firstRun();
        assertEquals("utm_source=ad", post.get("refer"));
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), post.get("token"));
        // The app sends uid "0" because it has none yet; the server answers with 1.
        assertEquals("0", post.get("uid"));
        assertEquals("Y", post.get("push"));
        assertEquals("23", post.get("app_ver"));
        assertEquals("N", app.getIsFirst());
        // The stored uid preference is checked separately and awaited, because it is written as
        // the string "1" after the reply and can lag behind getUid.
        await(() -> app.getPreference("uid", "").equals("1"));
    }

    @Test
    public void newTokenIsPostedOnlyAfterFirstRun() throws Exception {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        // Before the first run a new token is only stored. Had "early" been posted with uid 0, it
        // would have taken uid 1, and the size check below would fail.
        service.onNewToken("early");
        assertEquals("early", app.getPreference("token", ""));
        firstRun();
        service.onNewToken("rotated");
        await(() -> "rotated".equals(site.installs.get(1).get("token")));
        // The server files posts by uid, so the rotated token overwrote install 1 instead of
        // adding a second entry.
        assertEquals(1, site.installs.size());
    }

    @Test
    public void pushFlagGoesWithLaterPosts() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is set before the first run, and the first post must already carry "N".
        app.setPush("N");
        assertEquals("N", firstRun().get("push"));
    }

    @Test
    public void replyWithoutUidKeepsUid() throws Exception {
        app.setPreference("uid", "5");
        // Points the site one path deeper, where the server has no handler, so the reply carries
        // no uid.
        app.setPreference("site", app.getPreference("site", "") + "missing/");
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A fixed sleep is used because the test checks that nothing changes, and there is no
        // event to await.
        Thread.sleep(1000);
        assertEquals(5, app.getUid());
        assertEquals("5", app.getPreference("uid", ""));
    }
}
