/*
 * Robolectric tests that build MainActivity and check three things: what its WebView loads, how
 * two back presses close it, and how the page height follows the visible part of the window. Each
 * test reaches the page through the content frame's first child, which is the WebView that
 * onCreate passed to setContentView.
 */
package kr.co.valritra.mooan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

import kr.co.valritra.mooan.activity.MainActivity;
import kr.co.valritra.mooan.comm.App;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The cast holds only while MainActivity sets a bare WebView as its whole content view; a
     * layout wrapping it would put another view at index 0.
     */
    private static WebView page(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The README's start command: -Dsite=http://127.0.0.1:PORT/ points the first run's post at the stand-in. */
    @Test
    public void opensHomePage() {
        String site = System.getProperty("site");
        // Without the property the app keeps whatever site preference it already has, and the
        // home-page assertion does not depend on it.
        if (site != null) {
            App.getApp().setPreference("site", site);
            shadowOf(Looper.getMainLooper()).idle(); // the token fetched at start, which the first run posts
        }
        // setup() runs create, start and resume, so onCreate has already called loadUrl by the
        // time get() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent has no "url" extra, so MainActivity's null check sends it to the home page.
        String url = shadowOf(page(activity)).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + url);
        assertEquals("https://m.comicsite.example/", url);
    }

    @Test
    public void opensUrlExtra() {
        // A non-empty extra wins over the home page, because MainActivity falls back only on null
        // or "".
        Intent intent = new Intent(App.getApp(), MainActivity.class).putExtra("url", "https://m.comicsite.example/view/12");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://m.comicsite.example/view/12", shadowOf(page(activity)).getLastLoadedUrl());
    }

    @Test
    public void secondBackWithinTwoSecondsFinishes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only shows the msg_back_close toast and leaves the activity running; the
        // test then presses again at once, well inside the window the test name gives.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.msg_back_close), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void contentIsAsHighAsVisibleWindow() {
        WebView content = page(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Idling runs the pending layout work before the test compares the page's layout height
        // with the visible frame.
        shadowOf(Looper.getMainLooper()).idle();
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        assertEquals(visible.height(), content.getLayoutParams().height);

        // A keyboard leaves less of the window visible: more than a quarter hidden shrinks the page,
        // less restores it.
        int root = content.getRootView().getHeight();
        // Worked example with a 1600 px root: a 800 px display hides half the window, more than a
        // quarter, so the page shrinks to 800; a 1400 px display hides an eighth, so the page goes
        // back to 1600.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setHeight(root / 2);
        // Changing the display size alone is not relied on; the global-layout listeners are fired
        // by hand so the new visible height is read now.
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root / 2, content.getLayoutParams().height);
        display.setHeight(root - root / 8);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(root, content.getLayoutParams().height);
    }
}
