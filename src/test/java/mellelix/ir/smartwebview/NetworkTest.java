/*
 * Tests how MainActivity handles the network through its WebViewClient and the back key. Offline,
 * it shows a local error page chosen by app language. Main-frame load errors are retried after a
 * delay before the error page appears, and SSL errors are cancelled with a toast. Back walks the
 * web history and then asks before exit, and pull-to-refresh reloads the current page. The static
 * helpers build the inputs: goOffline clears the active network in Robolectric's connectivity
 * shadow, mainFrame and error make minimal request and error objects, and back sends one key-down
 * event.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

public class NetworkTest extends AppHarness {

    /**
     * Setting the active network info to null through the shadow makes the connectivity manager
     * report no network for every later check in the same test.
     */
    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * Only getUrl and isForMainFrame matter to the tests. The request is always flagged as main
     * frame, which is the page-load case the tests drive. The headers are returned as null.
     */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };
    }

    /**
     * Returns onKeyDown's result, so a test can assert whether the activity consumed the key.
     */
    static boolean back(MainActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void offlineTheErrorPageOfTheLanguageLoadsAndLinksGiveTheMessage() {
        goOffline();
        MainActivity activity = start();
        assertEquals("file:///android_asset/error.html", loaded(activity));

        // A true return means the WebView doesn't load the link itself. Offline, the page stays on
        // the error page and a no_internet toast is shown instead.
        assertTrue(client(activity).shouldOverrideUrlLoading(activity.webView, HOME + "news"));
        assertEquals(activity.getString(Strings.no_internet), toast());
        assertEquals("file:///android_asset/error.html", loaded(activity));

        // With app_language set to fa, the error page name gains the language suffix: error.html
        // becomes errorfa.html.
        assertEquals("file:///android_asset/errorfa.html", loaded(startWith("app_language", "fa")));
    }

    @Test
    public void loadErrorsRetryThenShowTheErrorPageAndSslErrorsAreCancelled() {
        MainActivity activity = start();
        // A timing trace: after 1900 ms the view still shows HOME, and after 2000 ms in total the
        // failed URL has been loaded again. The retry delay therefore falls after 1900 ms and no
        // later than 2000 ms.
        client(activity).onReceivedError(activity.webView, mainFrame(HOME + "broken"), error());
        idle(1900);
        assertEquals(HOME, loaded(activity));
        idle(100);
        assertEquals(HOME + "broken", loaded(activity));

        // The retry loads; later, three failures in a row give two retries, then the error page
        client(activity).onPageStarted(activity.webView, HOME + "broken", null);
        // Starting and finishing the page between failures is what the loop below relies on to
        // count a fresh run of errors.
        client(activity).onPageFinished(activity.webView, HOME + "broken");
        // Two iterations, each idling the full 2000 ms and expecting a retry. The third error
        // after the loop is asserted without idling and lands on the error page at once.
        for (int i = 0; i < 2; i++) {
            client(activity).onReceivedError(activity.webView, mainFrame(HOME + "broken"), error());
            idle(2000);
            assertEquals(HOME + "broken", loaded(activity));
        }
        client(activity).onReceivedError(activity.webView, mainFrame(HOME + "broken"), error());
        assertEquals("file:///android_asset/error.html", loaded(activity));

        // Offline, a single error goes straight to the error page: the assertion follows with no
        // idle, so there is no retry wait.
        goOffline();
        client(activity).onReceivedError(activity.webView, mainFrame(HOME + "broken"), error());
        assertEquals("file:///android_asset/error.html", loaded(activity));

        // A one-element array lets the anonymous handler record the call, because locals captured
        // by an inner class must be effectively final.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // The cast on null picks the SslError constructor that takes an SslCertificate. A bare
        // null would be ambiguous between the certificate overloads.
        client(activity).onReceivedSslError(activity.webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, HOME));
        assertTrue(cancelled[0]);
        assertEquals(activity.getString(Strings.ssl_error), toast());
    }

    @Test
    public void backGoesThroughHistoryThenAsksBeforeExit() {
        MainActivity activity = start();
        idle(3000);
        // Two history entries with news last, so one back press should land on HOME.
        shadowOf(activity.webView).pushEntryToHistory(HOME);
        shadowOf(activity.webView).pushEntryToHistory(HOME + "news");
        assertTrue(back(activity));
        assertEquals(HOME, activity.webView.getUrl());

        // At the first history entry, back no longer navigates. It is still consumed, and it shows
        // press_back_again instead of finishing.
        assertTrue(back(activity));
        assertEquals(activity.getString(Strings.press_back_again), toast());
        assertFalse(activity.isFinishing());
        // The second press opens the exit confirmation dialog, and its positive button leads to
        // the activity finishing.
        back(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs work already posted to the looper before the check, since the finish is expected
        // only after that.
        idle(0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutExitDialogASecondBackWithinASecondCloses() {
        // With exit_dialog_enabled set to false, two presses 500 ms apart close the activity and
        // no dialog is involved.
        MainActivity activity = startWith("exit_dialog_enabled", "false");
        idle(3000);
        back(activity);
        idle(500);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pullToRefreshReloadsTheShownPage() {
        MainActivity activity = start();
        activity.webView.loadUrl(HOME + "news");
        SwipeRefreshLayout swipe = activity.findViewById(Ids.swipe_layout);
        // SwipeRefreshLayout keeps its listener in the field mListener, which this test reads by
        // reflection. The test then calls onRefresh directly, as a swipe gesture would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(swipe, "mListener");
        listener.onRefresh();
        assertEquals(HOME + "news", loaded(activity));
        // The reload sends the shown page's own URL as its Referer, and the refresh indicator is
        // cleared afterwards.
        assertEquals(HOME + "news", shadowOf(activity.webView).getLastAdditionalHttpHeaders().get("Referer"));
        assertFalse(swipe.isRefreshing());
    }
}
