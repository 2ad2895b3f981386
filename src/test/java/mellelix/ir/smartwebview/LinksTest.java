/*
 * Checks how MainActivity routes addresses. It covers the start URL given by an extra or an
 * app:/apps: view intent, and page links that become dial, SMS, map, store, mail, share or exit
 * intents. It also covers social-app schemes that fall back to store pages, file inputs that open
 * a chooser with a camera option, and downloads handed to DownloadManager. The helpers register a
 * fake installed app for an intent and build FileChooserParams with one accept type.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class LinksTest extends AppHarness {

    /**
     * Registers a fake activity that resolves this exact intent, so package-manager queries for it
     * find a match; the tests use this to act as an installed app or store.
     */
    static void installAppFor(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Describes a multi-file input that accepts one type and has no capture, title, name hint or
     * ready-made intent. The chooser the test inspects is therefore built by MainActivity, not
     * taken from createIntent.
     */
    static WebChromeClient.FileChooserParams accepting(String type) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{type}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void addressesGivenAtStartLoadInsteadOfHome() {
        // A url extra replaces the home page.
        assertEquals(HOME + "a", loaded(start(new Intent().putExtra("url", HOME + "a"))));
        // The app: scheme becomes http and apps: becomes https, keeping the host and path.
        assertEquals("http://example.com/b", loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("app://example.com/b")))));
        assertEquals("https://example.com/c", loaded(start(new Intent(Intent.ACTION_VIEW, Uri.parse("apps://example.com/c")))));
        // A javascript: address is refused and the home page loads instead.
        assertEquals(HOME, loaded(start(new Intent().putExtra("url", "javascript:alert(1)"))));
    }

    @Test
    public void linksInPagesStartTheirIntents() {
        MainActivity activity = start();
        // Drops intents started while the activity came up, so each nextStarted call below returns
        // the intent from its own case.
        shadowOf(activity).clearNextStartedActivities();
        WebViewClient client = client(activity);
        // Each row holds the link, the expected action and the data the started intent must carry.
        // Only rate: is rewritten, into a market link for this app's package.
        String[][] cases = {
                {"tel:+15555550100", Intent.ACTION_DIAL, "tel:+15555550100"},
                {"smsto:+15555550100", Intent.ACTION_SENDTO, "smsto:+15555550100"},
                {"geo:35.7,51.4", Intent.ACTION_VIEW, "geo:35.7,51.4"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"rate:", Intent.ACTION_VIEW, "market://details?id=mellelix.ir.smartwebview"},
                {"https://other.example/page", Intent.ACTION_VIEW, "https://other.example/page"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
        };
        for (String[] link : cases) {
            // A true result means the WebView does not load the link itself, because an intent
            // took it.
            assertTrue(link[0], client.shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent started = nextStarted(activity);
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[2], started.getDataString());
        }

        // exit: starts an intent with the home category, which leaves the app.
        client.shouldOverrideUrlLoading(activity.webView, "exit:");
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_HOME));
        // share: wraps a send intent in a chooser, and the shared text ends with "Visit: "
        // followed by the address after the prefix.
        client.shouldOverrideUrlLoading(activity.webView, "share:" + HOME + "x");
        Intent shared = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("Visit: " + HOME + "x"));

        // Links on the home host, and the listed example.net address, return false and load inside
        // the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, HOME + "news"));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.net/listed"));
        // With external navigation off, another host also stays in the WebView and starts nothing,
        // while mailto: is still handed off.
        MainActivity.allowExternalNavigation = false;
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/page"));
        assertNull(nextStarted(activity));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "mailto:info@example.com"));
    }

    @Test
    public void socialLinksOpenTheirAppOrElseTheStore() {
        MainActivity activity = start();
        WebViewClient client = client(activity);
        // Makes startActivity fail for intents that no registered activity resolves, so only the
        // apps and stores set up below can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent whatsapp = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?text=hi"));
        // WhatsApp resolves, so its link opens as given.
        installAppFor(whatsapp);
        // Only Telegram's market page resolves, so tg: lands there instead of in the app.
        installAppFor(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telegram.messenger")));

        client.shouldOverrideUrlLoading(activity.webView, "whatsapp://send?text=hi");
        assertEquals("whatsapp://send?text=hi", nextStarted(activity).getDataString());
        client.shouldOverrideUrlLoading(activity.webView, "tg://resolve?domain=x");
        assertEquals("market://details?id=org.telegram.messenger", nextStarted(activity).getDataString());
        // Neither the app nor a market entry resolves for Instagram, so instagram: ends at its
        // Play Store web page.
        installAppFor(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.instagram.android")));
        client.shouldOverrideUrlLoading(activity.webView, "instagram://user?username=x");
        assertEquals("https://play.google.com/store/apps/details?id=com.instagram.android",
                nextStarted(activity).getDataString());
        // Restores the default, where any intent can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }

    @Test
    public void fileInputsOpenAChooserAndHandTheResultToThePage() {
        // A resolvable camera lets the chooser offer a capture intent alongside the picker.
        installAppFor(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> results = new ArrayList<>();
        ValueCallback<Uri[]> page = results::add;

        // Returning true tells the WebView that the app will deliver the result through the
        // callback.
        assertTrue(chrome.onShowFileChooser(activity.webView, page, accepting("image/*")));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", gallery.getType());
        // The capture intent is the first of the initial intents and writes to a JPEG_ file under
        // the provider's pictures path.
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photo.toString().startsWith("content://mellelix.ir.smartwebview.provider/pictures/JPEG_"));
        // An OK result with no data means the camera was used, so the page receives the photo's
        // content URI.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, results.get(0));

        Uri one = Uri.parse("content://files/1");
        Uri two = Uri.parse("content://files/2");
        chrome.onShowFileChooser(activity.webView, page, accepting("application/pdf"));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Intent picked = new Intent();
        // Several picked files arrive as ClipData items and reach the page in the same order.
        picked.setClipData(ClipData.newRawUri("files", one));
        picked.getClipData().addItem(new ClipData.Item(two));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{one, two}, results.get(1));

        chrome.onShowFileChooser(activity.webView, page, accepting(""));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // A cancelled chooser hands the page null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(results.get(2));

        // With uploads turned off, the call returns false and a toast gives the reason.
        MainActivity.fileUploadEnabled = false;
        assertFalse(chrome.onShowFileChooser(activity.webView, page, accepting("")));
        assertEquals(activity.getString(Strings.file_upload_disabled), toast());
    }

    @Test
    public void downloadsAreEnqueuedWithCookieAndUserAgent() {
        MainActivity activity = start();
        DownloadListener downloads = shadowOf(activity.webView).getDownloadListener();
        // The page's cookie must travel with the download request.
        CookieManager.getInstance().setCookie(HOME, "session=42");
        // The file name comes from the Content-Disposition header, report.pdf here, and becomes
        // the request title.
        downloads.onDownloadStart(HOME + "files/report.pdf", "Agent/1", "attachment; filename=\"report.pdf\"",
                "application/pdf", 100);
        assertEquals(activity.getString(Strings.download_started), toast());

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        assertEquals(Uri.parse(HOME + "files/report.pdf"), request.getUri());
        assertEquals("report.pdf", request.getTitle().toString());
        // The first header carries the cookies stored for the URL, and the listener's user agent
        // is sent as User-Agent.
        assertEquals(CookieManager.getInstance().getCookie(HOME), request.getRequestHeaders().get(0).second);
        assertTrue(request.getRequestHeaders().get(0).second.contains("session=42"));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Agent/1")));

        // A blob: URL and an ftp: URL are each refused with their own toast, and so is any
        // download once the manager is turned off.
        downloads.onDownloadStart("blob:" + HOME + "1", "Agent/1", null, "text/plain", 1);
        assertEquals(activity.getString(Strings.blob_download_unsupported), toast());
        downloads.onDownloadStart("ftp://example.com/f", "Agent/1", null, "text/plain", 1);
        assertEquals(activity.getString(Strings.invalid_download_url), toast());
        MainActivity.downloadManagerEnabled = false;
        downloads.onDownloadStart(HOME + "files/report.pdf", "Agent/1", null, "application/pdf", 1);
        assertEquals(activity.getString(Strings.download_disabled), toast());
        // Only the first download reached DownloadManager; every refused case stopped before being
        // enqueued.
        assertEquals(1, shadowOf(manager).getRequestCount());
    }
}
