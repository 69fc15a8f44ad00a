/*
 * Runs under Robolectric with the manifest's application and the main activity, and checks five
 * things: the application's singleton accessors, the main-process check, the activity registry,
 * cookies shared both ways between the java.net CookieHandler and the WebView CookieManager, and
 * the default uncaught-exception handler that the startup installs.
 */
package com.ELVILIA.aigxPractice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.ELVILIA.aigxPractice.cameraView.MainActivity;
import com.ELVILIA.aigxPractice.rtcsdk.DCloudApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsTheRuntimeParts() throws Exception {
        // Robolectric creates the application class named in the manifest, so the cast fails if
        // that class changes.
        DCloudApplicationManager app = (DCloudApplicationManager) RuntimeEnvironment.getApplication();
        assertSame(app, DCloudApplicationManager.self());
        // The first application context of the process stays, so earlier tests may have set it.
        assertTrue(DCloudApplicationManager.getInstance() instanceof DCloudApplicationManager);
        assertTrue(app.isMainProcess());

        // create() runs only through onCreate, which is enough for the application to register the
        // activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertSame(activity, DCloudApplicationManager.getActivity());

        // Cookies set through java.net are the web view's, and the other way round.
        URI uri = new URI("https://music-room.example/");
        // The cookie is set as a response's Set-Cookie header through the default java.net
        // handler.
        CookieHandler.getDefault().put(uri, Collections.singletonMap("Set-Cookie", Collections.singletonList("a=1")));
        assertEquals("a=1", CookieManager.getInstance().getCookie(uri.toString()));
        CookieManager.getInstance().setCookie(uri.toString(), "b=2");
        // Read back as the request's Cookie header; contains() is used because "a=1" is in the
        // same header.
        Map<String, List<String>> headers = CookieHandler.getDefault().get(uri, Collections.emptyMap());
        assertTrue(headers.get("Cookie").get(0).contains("b=2"));

        // Checks only the handler class's package prefix, not what the handler does.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler().getClass().getName().startsWith("io.dcloud"));
    }
}
