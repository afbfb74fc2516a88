/*
 * Robolectric tests of WebViewLoadService on a 320 dpi (xhdpi) device. They check that the service
 * asks the server for a size, adds one window through the WindowManager and loads the toolbar menu
 * into that window's WebView. They then check that it moves, resizes or removes the window as the
 * menu page and the foreground task require. Windows are read from Robolectric's shadow
 * WindowManager, and tests that showed a window end by destroying the controller.
 */
package com.huawei.toolbardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WebViewLoadServiceTest {
    /**
     * Each start uses this intent: a 720-pixel-wide screen, a page URL and linkid 5.
     */
    private static final Intent START = new Intent().putExtra("resolution", "720x1280")
            .putExtra("url", "http://example.com/").putExtra("linkid", 5);

    private static ServiceController<WebViewLoadService> start() {
        // Flags 0 and start id 1.
        return Robolectric.buildService(WebViewLoadService.class, START).create().startCommand(0, 1);
    }

    /** Starts the service and waits for its window. */
    private static ServiceController<WebViewLoadService> shown() throws Exception {
        TestServer.address();
        ServiceController<WebViewLoadService> controller = start();
        // The window is added only after the layout request returns on another thread, so the test
        // waits; after that, exactly one window must exist.
        TestServer.waitFor(() -> !windows(controller.get()).isEmpty());
        assertEquals(1, windows(controller.get()).size());
        return controller;
    }

    private static List<View> windows(Context service) {
        // The views added through the service's own window manager, in the order they were added.
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    private static WindowManager.LayoutParams params(Context service) {
        return (WindowManager.LayoutParams) windows(service).get(0).getLayoutParams();
    }

    private static void assertPlace(Context service, int width, int high, int x, int y) {
        WindowManager.LayoutParams p = params(service);
        // With right and bottom gravity, x and y are the distances from the right and bottom edges
        // of the screen.
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, p.gravity);
        assertEquals(width + "x" + high + " at " + x + "," + y, p.width + "x" + p.height + " at " + p.x + "," + p.y);
    }

    /**
     * Fakes the running-task list so that the service's foreground check sees an activity of
     * packageName on top.
     */
    private static void runningOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    @Test
    public void addsTheWindowTheServerPlacesAndLoadsTheToolbarPage() throws Exception {
        ServiceController<WebViewLoadService> controller = shown();
        WebViewLoadService service = controller.get();
        // 720 px at 320 dpi: side (720*160/320)/6 = 60 dp = 120 px, margins 15 dp = 30 px
        assertPlace(service, 120, 120, 30, 30);
        WebView web = windows(service).get(0).findViewById(R.id.web);
        // The menu URL reuses getUrl's query, with an empty mncmcc, and appends &linkId=5 with a
        // capital I.
        assertEquals("http://" + TestServer.address() + "/toolbar/initmenu.action?resolution=720x1280"
                + "&url=http%3A%2F%2Fexample.com%2F&densityDpi=320&mncmcc=&linkId=5", shadowOf(web).getLastLoadedUrl());

        View first = windows(service).get(0);
        // A second start command replaces the window with a new one at the same place, so windows
        // do not pile up.
        controller.startCommand(0, 2);
        TestServer.waitFor(() -> windows(service).size() == 1 && windows(service).get(0) != first);
        assertEquals(1, windows(service).size());
        assertNotSame(first, windows(service).get(0));
        assertPlace(service, 120, 120, 30, 30);
        controller.destroy();
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void addsNoWindowWithoutTheServerAndStopsWithoutAnIntent() throws Exception {
        String up = TestServer.down();
        try {
            ServiceController<WebViewLoadService> controller = start();
            TestServer.settle();
            assertTrue(windows(controller.get()).isEmpty());
            controller.destroy();
        } finally {
            System.setProperty("toolbar.server", up);
        }
        // Started without an intent, the service is expected to stop itself.
        WebViewLoadService service = Robolectric.buildService(WebViewLoadService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void toolbarPageMovesResizesAndClosesTheWindow() throws Exception {
        ServiceController<WebViewLoadService> controller = shown();
        WebViewLoadService service = controller.get();
        WebView web = windows(service).get(0).findViewById(R.id.web);
        // The object the service exposes to the page's JavaScript, called here as the menu buttons
        // would call it.
        ToolBarJSInterface js = (ToolBarJSInterface) shadowOf(web).getJavascriptInterface("ToolBarJSInterface");

        // The arguments are dp, in the order width, high, marginbottom, marginright: 80x40 dp
        // becomes 160x80 px, marginright 20 dp gives x=40 and marginbottom 10 dp gives y=20.
        js.notifyLayoutParam(80, 40, 10, 20);
        // The change arrives through the main looper, so the test waits for the new width.
        TestServer.waitFor(() -> params(service).width == 160);
        assertPlace(service, 160, 80, 40, 20);

        js.close();
        TestServer.waitFor(() -> windows(service).isEmpty());
        assertTrue(windows(service).isEmpty());
        // close removes the window and also stops the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void windowHidesWhileAnotherAppIsInFront() throws Exception {
        ServiceController<WebViewLoadService> controller = shown();
        WebViewLoadService service = controller.get();
        // With another package in front, the window is removed; it comes back at the same place
        // once this app is on top again.
        runningOnTop("com.other.app");
        TestServer.waitFor(() -> windows(service).isEmpty());
        assertTrue(windows(service).isEmpty());

        runningOnTop(service.getPackageName());
        TestServer.waitFor(() -> !windows(service).isEmpty());
        assertPlace(service, 120, 120, 30, 30);

        controller.destroy();
        assertTrue(windows(service).isEmpty());
    }

    @Test
    public void bindingReturnsTheServiceWhoseWindowCanBeRemoved() throws Exception {
        ServiceController<WebViewLoadService> controller = shown();
        WebViewLoadService service = controller.get();
        // onBind returns a MyBinder that gives back this same instance, and removeView takes the
        // window away directly.
        assertSame(service, ((WebViewLoadService.MyBinder) service.onBind(START)).getService());
        service.removeView();
        assertTrue(windows(service).isEmpty());
        controller.destroy();
    }
}
