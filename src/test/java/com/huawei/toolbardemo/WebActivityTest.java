/*
 * Robolectric tests of WebActivity that drive it through intents, its address bar, its buttons and
 * the back key. They check what its WebView loaded, the myurl.html page it writes to its files
 * directory, and which services it starts and stops. Requests go to the stub server through
 * TestServer. Answers arrive on background threads, so the tests poll with waitFor or settle
 * before they assert.
 */
package com.huawei.toolbardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * Runs the full setup lifecycle; a null url is still put as an extra, as a null string.
     */
    private static WebActivity open(String url, int linkid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)
                .putExtra("url", url).putExtra("linkid", linkid);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * Null until the activity has loaded anything into its web view.
     */
    private static String loaded(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web)).getLastLoadedUrl();
    }

    private static String page(Activity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "myurl.html").toPath()), "UTF-8");
    }

    /**
     * A single ACTION_UP at y=1; the tests use x = width-1 for the right end, which loads the
     * typed URL as GO does, and x = 1 for the left, which stops the toolbar service.
     */
    private static void touchInput(EditText input, float x) {
        input.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
    }

    @Test
    public void launcherHandsOnToWebActivity() throws Exception {
        // Taking the launcher from the package manager checks the manifest's launcher entry as
        // well as MainActivity's code.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.huawei.toolbardemo");
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // With linkid -1 and no url, WebActivity loads nothing.
        assertNull(loaded(Robolectric.buildActivity(WebActivity.class, next).setup().get()));
    }

    @Test
    public void opensThePageOfTheIntentInTheBarPage() throws Exception {
        String server = TestServer.address();
        WebActivity activity = open("example.com/page", 7);
        TestServer.waitFor(() -> loaded(activity) != null);
        // The WebView shows the local file, and the target page is framed inside it.
        assertEquals(Uri.fromFile(new File(activity.getFilesDir(), "myurl.html")).toString(), loaded(activity));
        String html = page(activity);
        assertTrue(html, html.contains("<iframe id='t_c' name='t_c' src='http://example.com/page'"));
        assertTrue(html, html.contains("src='http://" + server + "/toolbar/bar/7.js?time="));
    }

    @Test
    public void loadsNothingWithoutTheServer() throws Exception {
        String up = TestServer.down();
        try {
            WebActivity activity = open("http://example.com/", 7);
            // settle gives the refused connection time to fail and runs posted work, so null means
            // nothing was loaded, not that loading was slow.
            TestServer.settle();
            assertNull(loaded(activity));
        } finally {
            // Restored in finally so later tests still reach the stub server.
            System.setProperty("toolbar.server", up);
        }
    }

    @Test
    public void addressBarLoadsTypedUrlsAndKeepsThePageOnEmptyInput() throws Exception {
        TestServer.address();
        WebActivity activity = open("example.com", 1);
        TestServer.waitFor(() -> loaded(activity) != null);
        EditText input = activity.findViewById(R.id.maininput);

        input.setText("example.org/typed");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // The test expects the page file to hold the new frame as soon as onEditorAction returns,
        // with no wait.
        assertTrue(page(activity).contains("src='http://example.org/typed'"));

        input.setText("https://example.org/secure");
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(page(activity).contains("src='https://example.org/secure'"));

        input.setText("http://example.net/icon");
        touchInput(input, input.getWidth() - 1);
        assertTrue(page(activity).contains("src='http://example.net/icon'"));

        input.setText("");
        // Empty input keeps the last page rather than writing an empty frame.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(page(activity).contains("src='http://example.net/icon'"));
    }

    @Test
    public void loadingStartsTheToolbarAndTouchingTheAddressBarStopsIt() throws Exception {
        TestServer.address();
        WebActivity activity = open("example.com/page", 7);
        // The service intent carries the normalized url, the linkid and the screen size in pixels
        // as WIDTHxHEIGHT.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(WebViewLoadService.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.com/page", started.getStringExtra("url"));
        assertEquals(7, started.getIntExtra("linkid", -1));
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(dm.widthPixels + "x" + dm.heightPixels, started.getStringExtra("resolution"));

        EditText input = activity.findViewById(R.id.maininput);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        // GO while the toolbar is running starts no second service.
        assertNull(shadowOf(activity).getNextStartedService());

        touchInput(input, 1);
        // Touching the left end stops the service that was started; the next GO starts it again.
        assertEquals(started, shadowOf(activity).getNextStoppedService());
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertNotNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void backHomeAndTheBackKeyCloseTheActivity() {
        // These checks never wait for a load, so they need no server address.
        Activity back = open(null, -1);
        back.findViewById(R.id.back).performClick();
        assertTrue(back.isFinishing());
        Activity home = open(null, -1);
        home.findViewById(R.id.home).performClick();
        assertTrue(home.isFinishing());
        Activity key = open(null, -1);
        key.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key.isFinishing());
    }
}
