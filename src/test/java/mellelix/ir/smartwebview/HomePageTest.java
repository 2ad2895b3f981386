/*
 * Checks MainActivity's first screen: the home page loads with JavaScript on and a Mozilla-style
 * user agent, splash_type selects the splash variant, and the status bar color changes once the
 * splash ends. It also checks that the custom CSS and JavaScript are injected with a delay after a
 * page finishes. Finally it checks that the progress views follow page events and that the secure
 * window flag follows prevent_screenshot.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.VideoView;

import org.junit.Test;

public class HomePageTest extends AppHarness {

    @Test
    public void homePageLoadsWithItsSettingsAndShowsAfterTheSplash() {
        MainActivity activity = start();
        WebView webView = activity.webView;
        // With a plain launcher intent and no url extra, the home address is what loads.
        assertEquals(HOME, loaded(activity));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android "));
        assertEquals(View.VISIBLE, activity.findViewById(Ids.splash_layout).getVisibility());
        // While the splash is showing, the status bar is black; after the splash hides, the bar
        // takes MSWColor.
        assertEquals(activity.getColor(Colors.color_black), activity.getWindow().getStatusBarColor());

        // Three seconds of simulated main-looper time is enough for the splash to hide and the
        // WebView to show.
        idle(3000);
        assertEquals(View.GONE, activity.findViewById(Ids.splash_layout).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(activity.getColor(Colors.MSWColor), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void theOtherSplashTypesShowTheirSplashOrNone() {
        // Type 2 also shows the splash layout and hides it after the same three seconds.
        MainActivity two = startWith("splash_type", "2");
        assertEquals(View.VISIBLE, two.findViewById(Ids.splash_layout).getVisibility());
        idle(3000);
        assertEquals(View.GONE, two.findViewById(Ids.splash_layout).getVisibility());

        // Type 3 plays the raw splash_video resource, whose address is built from the package name
        // and the resource id.
        VideoView video = startWith("splash_type", "3").findViewById(Ids.splash_video);
        assertEquals("android.resource://mellelix.ir.smartwebview/" + Raw.splash_video,
                shadowOf(video).getVideoURIString());

        // Type 0 shows no splash, so the WebView is visible without advancing the clock.
        MainActivity none = startWith("splash_type", "0");
        assertEquals(View.GONE, none.findViewById(Ids.splash_layout).getVisibility());
        assertEquals(View.VISIBLE, none.webView.getVisibility());
    }

    @Test
    public void customCssAndJavaScriptRunAfterAPageFinishes() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        client.onPageFinished(activity.webView, HOME);
        // The scripts are posted with a delay, so onPageFinished itself evaluates nothing.
        assertTrue(ScriptRecorder.scripts.isEmpty());

        idle(200);
        // 200 ms is enough for three scripts to run. The first injects custom_css into a style
        // element's innerHTML, the second is custom_js unchanged, and the third is not inspected
        // here.
        assertEquals(3, ScriptRecorder.scripts.size());
        assertTrue(ScriptRecorder.scripts.get(0).contains(
                "style.innerHTML = '" + activity.getString(Strings.custom_css) + "'"));
        assertEquals(activity.getString(Strings.custom_js), ScriptRecorder.scripts.get(1));
    }

    @Test
    public void progressShowsWhileAPageLoadsAndHidesWhenItFinishes() {
        MainActivity activity = start();
        View circle = activity.findViewById(Ids.circle_msw_progress);
        ProgressBar bar = activity.findViewById(Ids.msw_progress);
        WebViewClient client = client(activity);
        // The circular progress view is visible while the first page is still loading.
        assertEquals(View.VISIBLE, circle.getVisibility());

        client.onPageFinished(activity.webView, HOME);
        assertEquals(View.GONE, circle.getVisibility());
        client.onPageStarted(activity.webView, HOME + "page", null);
        assertEquals(View.VISIBLE, circle.getVisibility());

        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 40);
        // Progress values below 100 go straight into the horizontal bar.
        assertEquals(40, bar.getProgress());
        shadowOf(activity.webView).getWebChromeClient().onProgressChanged(activity.webView, 100);
        // At 100 the bar is reset to 0 rather than left full.
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void theSecureFlagFollowsPreventScreenshot() {
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // Masking the window flags with FLAG_SECURE leaves either the flag itself or 0. The
        // default settings set it, and prevent_screenshot=false leaves it clear.
        assertEquals(secure, start().getWindow().getAttributes().flags & secure);
        assertEquals(0, startWith("prevent_screenshot", "false").getWindow().getAttributes().flags & secure);
    }
}
