/*
 * Wraps one full-screen WebView around a configured home URL, with feature switches read from
 * string resources in onCreate into fields, many of them static. onCreate checks an expiry period,
 * builds the floating menu, and configures the WebView, its download listener and two client
 * classes. It then picks the first page from connectivity, the launch intent or a bundled error
 * page, and starts the splash. Link clicks go from PageClient.shouldOverrideUrlLoading to
 * handleUrlOverride, which lets the WebView load, fires an external intent or calls loadPage.
 * currentUrl and retryCount are shared across clients, menu, refresh and back handling, and a
 * pending upload callback waits in fileChooserCallback until onActivityResult or
 * clearFileCallbacks answers it.
 */
package mellelix.ir.smartwebview;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The WebView clients, Handler posts, dialogs and permission results all read and write the same
 * instance and static fields with no locking. Work that reaches views from elsewhere is posted
 * through runOnUiThread, as executeJavaScript and setProgressVisible do.
 */
public class MainActivity extends Activity {

    //---=== Project General Settings ===---
    static boolean confirmBackExit = true;

    //--- Messages ---
    String customText = "";

    //--- Firebase token ---
    public String fcmToken;
    Boolean tokenCookieEnabled = true;

    //--- Version Control Section ---
    public static int defaultVersion = defaultVersionValue();

    //--- Notification channel id ---
    public static String channelId = "1";

    //-- General Variables --
    //--- WebPage/ PWA Web address ---
    private static String homeUrl;
    public static String baseHost;

    //--- Local Variables & Objects ---
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Static time of the last back press, in milliseconds. onCreate sets it to the start time, so
     * a back press within the first second after launch already takes the exit path in handleBack
     * and handleExitRequest.
     */
    private static long lastBackPressTime = 0;
    //--- UI / WebView ---
    WebView webView;
    ProgressBar progressBar;
    /**
     * Last URL the app navigated to or saw start loading. It is written by loadPage, both
     * shouldOverrideUrlLoading overloads, onPageStarted and the back helpers. reloadPage reloads
     * it, falling back to homeUrl when it is empty.
     */
    private String currentUrl;
    //--- Swipe Layout ---
    SwipeRefreshLayout swipeLayout;
    // Splash video
    VideoView splashVideo;
    private boolean splashShown;
    //--- Circle Progress Control --- (full-screen)
    boolean loading = true;
    /**
     * Counts automatic retries after main-frame load errors. showLoadError raises it while it is
     * below 2, onPageFinished clears it after a load without error, and loadPage clears it when
     * handed a count above 2.
     */
    int retryCount = 0;
    /**
     * Set from circle_progress_enabled in onCreate. When false, showCircleProgress,
     * setProgressVisible and reloadPage never touch the circle view, and onCreate hides it.
     */
    private boolean circleProgressEnabled = true;
    // Location tracking
    private String geoOriginValue;
    /**
     * Holds a WebView geolocation prompt, together with geoOriginValue, while the runtime
     * permission dialog is open. onRequestPermissionsResult answers it once and clears both.
     */
    private GeolocationPermissions.Callback geoCallback;
    /**
     * These two flags stop a second system request for the same permission while one is still
     * open. onRequestPermissionsResult resets each flag when its result arrives.
     */
    private boolean locationPermissionRequested = false;
    private boolean notificationPermissionRequested = false;
    /**
     * Read from notifications_enabled. It is turned off for the rest of this run when the user
     * declines in the rationale dialog or denies the system prompt.
     */
    private boolean notificationsEnabled = false;
    /**
     * Content URI of the file the camera is told to write to. onActivityResult returns it as the
     * single result when the chooser comes back OK without data.
     */
    private Uri cameraImageUri = null;

    /**
     * Answers any pending upload callback with null, which the page sees as no file chosen. It
     * also drops the references, so a later onActivityResult finds nothing to deliver to.
     */
    private void clearFileCallbacks() {
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (legacyFileCallback != null) {
            legacyFileCallback.onReceiveValue(null);
            legacyFileCallback = null;
        }
        cameraImageUri = null;
    }

    /**
     * Back handling with a one-second double press. If the previous press was within 1000 ms, it
     * exits: through the dialog when exit_dialog_enabled is true, or by finish otherwise. Else it
     * steps back in history if possible and records the time. With presses at 5000 and 5600 ms,
     * the second exits; with presses at 5000 and 6200 ms, the second only goes back again.
     */
    private void handleBack() {
        if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
            if (getString(Strings.exit_dialog_enabled).equalsIgnoreCase("true")) {
                showExitDialog(appContext, getString(Strings.exit_dialog_title), getString(Strings.exit_dialog_message), true);
            } else {
                finish();
            }
        } else {
            if (confirmBackExit)
                Toast.makeText(this, getString(Strings.press_back_again), Toast.LENGTH_SHORT).show();
            if (webView.canGoBack()) {
                showCircleProgress();
                webView.goBack();
                // goBack completes asynchronously, so this may still read the page being left.
                // onPageStarted writes currentUrl again once the back navigation begins.
                currentUrl = webView.getUrl();
            }
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Takes one history step with no double-press timing and no exit path, showing the circle
     * before the navigation starts.
     */
    private void goBackInWebView() {
        if (webView.canGoBack()) {
            showCircleProgress();
            webView.goBack();
            currentUrl = webView.getUrl();
        }
    }

    /**
     * Used when js_back_handler is not false. It asks the page's androidBack function for a
     * verdict and, independently, applies the one-second double-press rule, showing the exit
     * dialog on a quick second press and the press-again toast otherwise.
     */
    private void handleExitRequest() {
        // evaluateJavascript reads the leading javascript: as a statement label, so the call still
        // runs. The result arrives later as a JSON-encoded string, so a returned exit keeps its
        // quotes and still matches contains("exit").
        webView.evaluateJavascript("javascript:androidBack();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value != null && value.toLowerCase().contains("exit")) {
                    showExitDialog(appContext, getString(Strings.exit_dialog_title), getString(Strings.exit_dialog_message), true);
                }
            }
        });
        // This check runs before the page's answer comes back, so the toast or dialog here appears
        // without waiting for androidBack.
        if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
            showExitDialog(appContext, getString(Strings.exit_dialog_title), getString(Strings.exit_dialog_message), true);
        } else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, getString(Strings.press_back_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts only the top-level entries of the app cache directory. Any entry there makes it true,
     * so it does not tell whether the home page itself is cached. A null listFiles result counts
     * as empty.
     */
    private boolean hasCache() {
        File cacheDir = getApplicationContext().getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            return files != null && files.length > 0;
        }
        return false;
    }

    private boolean acceptsImages(String[] acceptTypes) {
        if (acceptTypes == null || acceptTypes.length == 0 ||
                acceptTypes[0].isEmpty() || acceptTypes[0].equals("*/*")) {
            return false; // Accept all files, not only images
        }

        for (String type : acceptTypes) {
            // Lowercasing and trimming let " IMAGE/JPEG" and ".JPG" match. The test is contains,
            // so the text may appear anywhere in the type.
            String lowerType = type.toLowerCase().trim();
            if (lowerType.contains("image/") ||
                    lowerType.contains(".jpg") || lowerType.contains(".jpeg") ||
                    lowerType.contains(".png") || lowerType.contains(".webp") ||
                    lowerType.contains(".gif") || lowerType.contains(".bmp") ||
                    lowerType.contains(".svg") || lowerType.contains(".tiff") ||
                    lowerType.contains(".heic") || lowerType.contains(".heif")) {
                return true;
            }
        }
        return false;
    }

    // ==== Check that a URL is a downloadable http(s) address ====
    private boolean isHttpUrl(String url) {
        // Accepts only strings whose parsed scheme is http or https. The prefix checks turn away
        // blob, javascript, data, file and content strings before parsing.
        if (url == null || url.trim().isEmpty())
            return false;
        if (url.startsWith("blob:"))
            return false;
        if (url.startsWith("javascript:"))
            return false;
        if (url.startsWith("data:"))
            return false;
        if (url.startsWith("file://"))
            return false;
        if (url.startsWith("content://"))
            return false;

        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // getScheme keeps the case as written, so an uppercase HTTPS scheme fails this
            // comparison and the URL counts as not downloadable.
            return scheme != null && (scheme.equals("http") || scheme.equals("https"));
        } catch (Exception e) {
            return false;
        }
    }

    //--- Show Circle Progress ---
    private void showCircleProgress() {
        // Only makes the circle visible, and it touches the view directly, so unlike
        // setProgressVisible it has to run on the UI thread. Hiding is done with
        // setProgressVisible(false).
        if (circleProgressEnabled) {
            View loadingView = findViewById(Ids.circle_msw_progress);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Supplies defaultVersion during class initialisation and always returns 1.
     */
    public static int defaultVersionValue() {
        return 1;
    }

    //---=== Start of App ===---
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screenshot protection is applied before setContentView, so the secure flag is set before
        // any content is drawn.
        applyScreenshotProtection();
        setContentView(Layouts.activity_main);

        swipeLayout = findViewById(Ids.swipe_layout);

        if (getString(Strings.circle_progress_enabled).equalsIgnoreCase("true")) {
            circleProgressEnabled = true;
        } else {
            circleProgressEnabled = false;
        }
        // app_create_time is used as epoch milliseconds, since whole days in milliseconds are
        // added to it below. A non-numeric resource makes parseLong throw and onCreate fail.
        long app_exp = Long.parseLong(getString(Strings.app_create_time));
        //###### Load Days Display and link ######
        TextView txtPoweredBy = findViewById(Ids.powered_by_text);
        //---Period in days---
        int period = Integer.parseInt(getString(Strings.period_days));
        // A period of -1 turns the expiry check off and hides the remaining-days text. Any other
        // value, including 0, turns it on.
        if (period == -1) {
            if (txtPoweredBy != null) txtPoweredBy.setVisibility(View.GONE);
        } else {
            long currentTime = System.currentTimeMillis();
            // The 24L keeps the product in long arithmetic: 30 days is 2,592,000,000 ms, which
            // would overflow int. With period 0, the app expires as soon as the current time
            // passes app_create_time.
            long selectedTime = app_exp + period * 24L * 60 * 60 * 1000;
            if (currentTime > selectedTime) {
                // On expiry the app switches to DisableActivity and returns before the WebView is
                // looked up. onDestroy therefore finds a null webView, which its null check
                // handles.
                Intent myIntent = new Intent(this, DisableActivity.class);
                startActivity(myIntent);
                finish();
                return;
            } else if (txtPoweredBy != null) {
                long diff = selectedTime - currentTime;
                // Days left are rounded up by the +1. With 1.5 days left (129,600,000 ms), the
                // division gives 1 and the text shows 2. With 10 ms left it shows 1, and with
                // exactly 2 days left it shows 3.
                int days = (int) (diff / (24 * 60 * 60 * 1000)) + 1;
                txtPoweredBy.setText(String.format(getString(Strings.days_remaining), days));
                txtPoweredBy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLink(getString(Strings.powered_by_link));
                    }
                });
            }
        }

        // app customizable values
        language = getString(Strings.app_language);
        splashShown = false;

        // parseBoolean returns true only for the text true, in any case. Any other value,
        // including an empty or misspelled resource, reads as false.
        jsEnabled = Boolean.parseBoolean(getString(Strings.javascript_enabled));
        fileUploadEnabled = Boolean.parseBoolean(getString(Strings.file_upload_enabled));
        cameraEnabled = Boolean.parseBoolean(getString(Strings.camera_upload_enabled));
        extraUploadOption = Boolean.parseBoolean(getString(Strings.extra_upload_option));

        // Starts true, but onShowFileChooser overwrites it for each request from the page's
        // chooser mode.
        multipleFiles = true;
        geolocationEnabled = Boolean.parseBoolean(getString(Strings.geolocation_enabled));
        autoRefreshEnabled = Boolean.parseBoolean(getString(Strings.auto_refresh_enabled));
        progressBarEnabled = Boolean.parseBoolean(getString(Strings.progress_bar_enabled));
        zoomEnabled = Boolean.parseBoolean(getString(Strings.zoom_enabled));
        extraViewOption = Boolean.parseBoolean(getString(Strings.extra_view_option));
        pullToRefreshEnabled = Boolean.parseBoolean(getString(Strings.pull_to_refresh_enabled));
        offlineMode = Boolean.parseBoolean(getString(Strings.offline_mode));
        allowExternalNavigation = Boolean.parseBoolean(getString(Strings.external_navigation));
        supportMultipleWindows = Boolean.parseBoolean(getString(Strings.multiple_windows));
        externalBrowserEnabled = Boolean.parseBoolean(getString(Strings.external_browser_enabled));
        downloadManagerEnabled = Boolean.parseBoolean(getString(Strings.download_manager_enabled));
        // handleUrlOverride matches hosts against this whole string with String.contains, so a
        // host counts as listed when it appears anywhere inside it. For example, host x.y is found
        // in a list holding wx.y.
        externalHosts = getString(Strings.external_hosts);

        //**** Notification System
        notificationsEnabled = Boolean.parseBoolean(getString(Strings.notifications_enabled));

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        // Runs in this order: the channel, then the notification permission flow, then the token
        // fetch. The permission flow may show a dialog, but onCreate does not wait for the answer.
        if (notificationsEnabled) {
            createNotificationChannel();
            requestPostNotificationPermission();
            fetchFcmToken();
        }

        //--- Get homepage URL ---
        homeUrl = getString(Strings.home_url);
        // currentUrl starts at the home URL, so reloadPage has a target even before any page has
        // started.
        currentUrl = homeUrl;
        customText = getString(Strings.custom_text);
        baseHost = extractHost(homeUrl);

        lastBackPressTime = System.currentTimeMillis();
        appStatus = NovinApp.getAppStatus();
        // appContext has to be set before any exit dialog, because showExitDialog does nothing
        // when its context is not a live Activity.
        appContext = this;

        //--- dynamic menu system ---
        menuButtons = findViewById(Ids.menu_buttons);
        if (menuButtons != null) {
            // Each loaded item becomes one mini floating button. The icon keyword picks a bundled
            // drawable, ignoring case, and an unknown keyword leaves the button without an icon.
            ArrayList<MenuItemData> menuItems = MenuItemLoader.loadItems(this);
            for (MenuItemData data : menuItems) {
                MenuButton button = new MenuButton(this);
                button.setSize(FloatingActionButton.SIZE_MINI);
                button.setTitle(data.getTitle());
                button.setColorNormalResId(Colors.menu_button_normal);
                button.setColorPressedResId(Colors.menu_button_pressed);

                String id = data.getIcon();
                if (id.equalsIgnoreCase("share")) {
                    button.setIcon(Drawables.ic_share);
                } else if (id.equalsIgnoreCase("exit")) {
                    button.setIcon(Drawables.ic_exit);
                } else if (id.equalsIgnoreCase("contact_phone")) {
                    button.setIcon(Drawables.ic_contact_phone);
                } else if (id.equalsIgnoreCase("contact_mail")) {
                    button.setIcon(Drawables.ic_contact_mail);
                } else if (id.equalsIgnoreCase("person")) {
                    button.setIcon(Drawables.ic_person);
                } else if (id.equalsIgnoreCase("favorite")) {
                    button.setIcon(Drawables.ic_favorite);
                } else if (id.equalsIgnoreCase("home")) {
                    button.setIcon(Drawables.ic_home);
                } else if (id.equalsIgnoreCase("shopping")) {
                    button.setIcon(Drawables.ic_shopping);
                }

                // data is captured per loop pass, so each button dispatches its own item's action.
                // The menu collapses before the action runs.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (menuButtons != null)
                            menuButtons.collapse();
                        String action = data.getAction();
                        if (action.equalsIgnoreCase("share_apk")) {
                            MenuItemLoader.shareApk(appContext);
                        } else if (action.equalsIgnoreCase("exit")) {
                            finish();
                        } else if (action.equalsIgnoreCase("url")) {
                            String url = data.getValue();
                            // home_link is a keyword for the configured home URL. Any other value
                            // is loaded as given and still has to pass loadPage's URL check.
                            if (url.equalsIgnoreCase("home_link")) {
                                loadPage(homeUrl, false, retryCount);
                            } else {
                                loadPage(url, false, retryCount);
                            }
                        } else if (action.equalsIgnoreCase("tel")) {
                            // The number is percent-encoded and routed through handleUrlOverride,
                            // so the dialer handling and its toast are shared. A value of +1 2
                            // becomes tel:%2B1%202.
                            String phoneNumber = Uri.encode(data.getValue());
                            handleUrlOverride(webView, "tel:" + phoneNumber);
                        } else if (action.equalsIgnoreCase("sms")) {
                            // The percent-encoded value becomes the smsto: target that
                            // handleUrlOverride passes to ACTION_SENDTO.
                            String smsBody = Uri.encode(data.getValue());
                            handleUrlOverride(webView, "smsto:" + smsBody);
                        } else if (action.equalsIgnoreCase("share")) {
                            String shareBody = data.getValue();
                            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                            startActivity(Intent.createChooser(sharingIntent, getString(Strings.share_title)));
                        }
                    }
                });

                button.setStrokeVisible(true);
                menuButtons.addButton(button);
            }

            //--- Hide menuButtons at startup ---
            if (getString(Strings.menu_visible).equalsIgnoreCase("false")) {
                // Only the value false, in any case, hides the menu; any other value leaves it
                // visible.
                menuButtons.setVisibility(View.GONE);
            }
        }

        //--- Activate / Deactivate progress bar ---
        if (progressBarEnabled) {
            // If the bar is enabled but missing from the layout, progressBar stays null and
            // onProgressChanged skips its updates.
            progressBar = findViewById(Ids.msw_progress);
            if (progressBar == null) {
                Log.w(TAG, "ProgressBar not found with id: msw_progress");
            }
        } else {
            View progressBarView = findViewById(Ids.msw_progress);
            if (progressBarView != null) {
                progressBarView.setVisibility(View.GONE);
            }
        }
        //###### Set visibility for Circle Progress ######
        View circleProgressView = findViewById(Ids.circle_msw_progress);
        if (circleProgressView != null) {
            // When the circle is disabled it is hidden once here and never shown again, because
            // each show path checks circleProgressEnabled first.
            if (!circleProgressEnabled)
                circleProgressView.setVisibility(View.GONE);
        } else {
            Log.w(TAG, "Circle Progress not found with id: circle_msw_progress");
        }

        //--- Auto refresh hook ---
        final Handler handler = new Handler();
        if (autoRefreshEnabled) {
            // Calls onAutoRefresh once, after 60,000 ms, on the main thread. Nothing reschedules
            // it, and the built-in onAutoRefresh is empty.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onAutoRefresh();
                }
            }, 1 * 60 * 1000);  // once, after 1 minute
        }

        tokenCookieEnabled = (!offlineMode && !homeUrl.startsWith("file:///"));

        //--- Set WebView ---
        webView = findViewById(Ids.msw_view);
        // A layout without msw_view ends the activity here, after the menu and progress views have
        // already been set up.
        if (webView == null) {
            Log.e(TAG, "WebView not found with id: msw_view");
            Toast.makeText(this, getString(Strings.webview_not_found), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Initialize WebView
        webView.setHapticFeedbackEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.requestFocus();

        // Menu Buttons Hide/Show
        if (menuButtons != null && webView != null) {
            // Scrolling down collapses an expanded menu and slides it away by its own height, and
            // scrolling up slides it back to 0. A scroll that leaves scrollY unchanged moves
            // nothing.
            webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    if (menuButtons != null) {
                        if (scrollY > oldScrollY) {
                            // Scrolling down - hide menu
                            if (menuButtons.isExpanded()) {
                                menuButtons.collapse();
                            }
                            // Apply slide out animation
                            menuButtons.animate()
                                    .translationY(menuButtons.getHeight())
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        } else if (scrollY < oldScrollY) {
                            // Scrolling up - slide menu back in
                            menuButtons.animate()
                                    .translationY(0)
                                    .setInterpolator(new LinearInterpolator())
                                    .start();
                        }
                    }
                }
            });
        }

        // ===================== PULL TO REFRESH =====================
        if (pullToRefreshEnabled) {
            // Pull to refresh reloads the WebView's current URL, or the home URL when there is
            // none. It clears the swipe spinner at once, so only the app's own indicators follow
            // the load.
            if (swipeLayout != null) {
                // تنظیم listener برای refresh
                swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (webView != null && webView.getUrl() != null) {
                            loadPage(webView.getUrl(), false, retryCount);
                        } else if (webView != null) {
                            loadPage(homeUrl, false, retryCount);
                        }
                        if (swipeLayout != null) {
                            swipeLayout.setRefreshing(false);
                        }
                    }
                });

                // Allow refresh only when the page is scrolled to the top
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && swipeLayout != null) {
                            try {
                                ViewTreeObserver observer = webView.getViewTreeObserver();
                                if (observer != null && observer.isAlive()) {
                                    observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                                        @Override
                                        public void onScrollChanged() {
                                            if (webView != null && swipeLayout != null) {
                                                swipeLayout.setEnabled(webView.getScrollY() == 0);
                                            }
                                        }
                                    });

                                    Log.d(TAG, "SwipeRefreshLayout ViewTreeObserver set successfully");
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Error setting ViewTreeObserver: " + e.getMessage(), e);
                            }
                        }
                    }
                }, 800); // 800ms delay

            } else {
                Log.w(TAG, "SwipeRefreshLayout is null, pull to refresh disabled");
            }
        } else {
            // completely disable pull-to-refresh
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
                // With pull to refresh off, the layout is disabled, so a downward drag never
                // triggers a refresh.
                swipeLayout.setEnabled(false);
            }
        }

        //Cookies Support
        CookieManager.getInstance().setAcceptCookie(true);
        // acceptCookie only reads the setting back; setAcceptCookie above is what turns cookies
        // on.
        CookieManager.getInstance().acceptCookie();

        WebSettings ws = webView.getSettings();
        //--- Turn ON/OFF Javascript ---
        ws.setJavaScriptEnabled(jsEnabled);

        //--- Set WebView User Agent String [customizable section] ---
        String userAgent = getString(Strings.user_agent);
        // A blank value or default selects a fixed mobile user agent that carries the device's
        // Android release. Any other value replaces the user agent verbatim.
        if (userAgent == null || userAgent.trim().isEmpty() || userAgent.equals("default")) {
            ws.setUserAgentString(
                    "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + ") " +
                            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");
        } else {
            ws.setUserAgentString(userAgent);
        }

        // Configure WebSettings
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        // Offline mode prefers any cached copy over the network, even an expired one; otherwise
        // the normal cache rules apply.
        ws.setCacheMode(offlineMode ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Pages may start audio or video without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setSupportZoom(zoomEnabled);
        ws.setBuiltInZoomControls(zoomEnabled);
        ws.setDisplayZoomControls(false);
        ws.setLoadsImagesAutomatically(true);
        ws.setBlockNetworkImage(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

        if (getString(Strings.confirm_back_exit).equalsIgnoreCase("true")) {
            confirmBackExit = true;
        } else {
            confirmBackExit = false;
        }

        //--- Turn ON/OFF location/map ---
        ws.setGeolocationEnabled(geolocationEnabled);

        //--- Download Manager ---
        webView.setDownloadListener(new DownloadListener() {
            // Blob URLs and non-http(s) URLs are refused with a toast. With the download manager
            // on, a missing storage permission hands the URL to an external viewer; otherwise a
            // DownloadManager request carrying the page's cookies and user agent is queued. With
            // it off, only a toast appears.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Hides any circle left from the navigation that led to this download.
                setProgressVisible(false);

                // Checked before isHttpUrl, which would also reject blob URLs, so blob links get
                // their own message.
                if (url != null && url.startsWith("blob:")) {
                    Log.w(TAG, "Blob URL detected, cannot download: " + url);
                    Toast.makeText(MainActivity.this,
                            getString(Strings.blob_download_unsupported),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (url == null || url.isEmpty() || !isHttpUrl(url)) {
                    Log.w(TAG, "Invalid download URL: " + url);
                    Toast.makeText(MainActivity.this, getString(Strings.invalid_download_url), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (downloadManagerEnabled) {
                    // hasPermission(2) is false only below Android 11 without storage write
                    // permission. In that case no permission is requested, and the URL goes to
                    // whatever app handles ACTION_VIEW.
                    if (!hasPermission(2)) {
                        // Fallback to browser
                        final Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(MainActivity.this, getString(Strings.no_browser_app),
                                    Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimeType);
                        // Sending the WebView's cookies and user agent lets the download run in
                        // the same session as the page.
                        String cookies = CookieManager.getInstance().getCookie(url);
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription(getString(Strings.download_description));
                        // guessFileName gets the same three inputs here and for the destination,
                        // so the title and the saved name match. A URL ending in /report.pdf with
                        // no Content-Disposition yields report.pdf.
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                URLUtil.guessFileName(url, contentDisposition, mimeType));
                        DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        if (dm != null) {
                            dm.enqueue(request);
                            Toast.makeText(getApplicationContext(), getString(Strings.download_started),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(Strings.download_manager_unavailable),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (IllegalArgumentException e) {
                        // The DownloadManager.Request constructor rejects URIs it cannot download
                        // with IllegalArgumentException. Other failures, such as setting up the
                        // destination, land in the generic catch below.
                        Log.e(TAG, "Invalid download URL format: " + url, e);
                        Toast.makeText(getApplicationContext(), getString(Strings.invalid_download_format),
                                Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, "Download error", e);
                        Toast.makeText(getApplicationContext(), getString(Strings.download_error),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(Strings.download_disabled),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // http subresources are allowed inside https pages.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //--- Turn on window launch for pages ---
        if (supportMultipleWindows) {
            ws.setSupportMultipleWindows(true);
        } else {
            ws.setSupportMultipleWindows(false);
        }

        // Set additional WebView settings
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setDomStorageEnabled(true);

        // Disable vertical scroll bar
        webView.setVerticalScrollBarEnabled(false);

        //--- Custom webViewClient ---
        webView.setWebViewClient(new PageClient());
        //--- Custom webChromeClient ---
        webView.setWebChromeClient(new ChromeClient());
        //--- Check network availability ---

        if (!NetworkStatus.isConnected(this)) {
            //---Trying to load offline page---
            if (!offlineMode) {
                // Offline without offline mode, the bundled error page is chosen by language:
                // errorfa.html for fa and error.html for anything else.
                if (language.equalsIgnoreCase("fa")) {
                    loadPage("file:///android_asset/errorfa.html", false, retryCount);
                } else {
                    loadPage("file:///android_asset/error.html", false, retryCount);
                }
            } else {
                // In offline mode, the home URL is tried from cache only when the cache directory
                // has entries. The launch intent's URL is never used while offline.
                if (!hasCache()) {
                    //---Trying to load offline page---
                    if (language.equalsIgnoreCase("fa")) {
                        loadPage("file:///android_asset/errorfa.html", false, retryCount);
                    } else {
                        loadPage("file:///android_asset/error.html", false, retryCount);
                    }
                } else {
                    loadPage(homeUrl, false, retryCount);
                }
            }
        } else {
            //--- If network available, Load the URL/page ---
            String loadUrl = homeUrl; // Default
            // Online start: the url extra wins when present, even if it then fails isHttpUrl. In
            // that case the home URL is used and the intent data is not consulted.
            Intent intent = getIntent();
            if (intent != null) {
                String urlFromIntent = null;

                // Check the "url" extra first, then the intent data
                if (intent.hasExtra("url")) {
                    urlFromIntent = intent.getStringExtra("url");
                } else {
                    Uri data = intent.getData();
                    if (data != null) {
                        if (data.getScheme().equalsIgnoreCase("app") || data.getScheme().equalsIgnoreCase("apps")) {
                            urlFromIntent = data.toString().replace("app://", "http://").replace("apps://", "https://");
                        } else {
                            urlFromIntent = data.toString();
                        }
                    }
                }

                // Only an http(s) URL from the intent replaces the home URL; anything else is
                // ignored without a message.
                if (urlFromIntent != null && !urlFromIntent.equals("") && isHttpUrl(urlFromIntent)) {
                    loadUrl = urlFromIntent;
                }
            }

            // The first load starts before showSplash, so the page is already loading while the
            // splash plays.
            loadPage(loadUrl, false, retryCount);
        }
        // Load Function Of Splash Screen
        showSplash();
    }

    //---Code for Firebase Device Token---
    public String fetchFcmToken() {
        // Returns the token cached by an earlier successful fetch, not the one requested here,
        // because getToken completes asynchronously. The first call normally returns an empty
        // string, and later calls return the stored token.
        if (!notificationsEnabled) {
            Log.d(TAG, "Notifications disabled, skipping FCM token");
            return "";
        }

        try {
            // Initialize Firebase if needed
            if (FirebaseApp.getApps(this).isEmpty()) {
                // Firebase is initialised here only when no app exists yet, so the token fetch can
                // run even if nothing initialised Firebase earlier.
                FirebaseApp.initializeApp(this);
                Log.d(TAG, "Firebase initialized in fetchFcmToken()");
            }

            // Get the FCM token
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> {
                        // On success the token is cached in fcmToken. When tokenCookieEnabled
                        // allows it, the token is also stored as an FCM_TOKEN cookie for the home
                        // URL, so the WebView sends it with that site's requests.
                        if (token != null) {
                            fcmToken = token;
                            Log.d(TAG, "FCM Token obtained");

                            //set token as a cookie
                            if (tokenCookieEnabled) {
                                try {
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.setAcceptCookie(true);
                                    cookieManager.setCookie(homeUrl, "FCM_TOKEN=" + fcmToken);
                                    Log.d(TAG, "FCM Token set in cookie");
                                } catch (Exception e) {
                                    Log.e(TAG, "Error setting FCM token in cookie", e);
                                }
                            }
                        }
                    })
                    .addOnFailureListener(e -> Log.e(TAG, "Failed to get FCM token", e));

        } catch (Exception e) {
            Log.e(TAG, "Error in fetchFcmToken() method", e);
        }

        return fcmToken != null ? fcmToken : "";
    }

    public String getStringResource(String name) {
        int resId = this.getResources().getIdentifier(name, "string", this.getPackageName());
        if (resId != 0) {
            return this.getString(resId).trim();
        }
        return "";
    }

    /**
     * Returns "latitude,longitude", or "0,0" when geolocation is disabled, permission is missing,
     * the fix is exactly 0,0 or an error occurs. A fix of 1.5 and -2.25 returns "1.5,-2.25".
     * Unless offline mode is on, it also sets lat and long cookies for the home URL.
     */
    public String fetchLocation() {
        String retLoc = "0,0";

        if (!geolocationEnabled || !hasPermission(1)) {
            return retLoc;
        }

        try {
            CookieManager cookie = CookieManager.getInstance();
            cookie.setAcceptCookie(true);

            LocationTracker gps = new LocationTracker(MainActivity.this);
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();

            if (gps.canGetLocation()) {
                if (latitude != 0 || longitude != 0) {
                    if (!offlineMode) {
                        cookie.setCookie(homeUrl, "lat=" + latitude);
                        cookie.setCookie(homeUrl, "long=" + longitude);
                    }
                    retLoc = latitude + "," + longitude;
                    Log.d(TAG, "Location obtained: " + retLoc);
                }
            } else {
                Log.w(TAG, "Cannot get location");
                // When no location can be obtained, the onLocationFailed hook is called with
                // status 1 and code 1, and the method still returns 0,0.
                onLocationFailed(1, 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting location", e);
        }
        return retLoc;
    }

    //##### Developer Section #####
    public void onAutoRefresh() {
        /* To be implemented in custom apps if needed
         * Called once, one minute after start, if autoRefreshEnabled = true
         */
    }

    //##### Developer Section #####
    //--- Inject CSS/JS Layer Method ---
    public void injectCustomizations() {
        // Wait a bit for the page to be fully ready
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after the call, and onPageFinished already waits 100 ms before
                // calling, so customisations land about 200 ms after the page finishes. The CSS
                // goes in before the custom script.
                if (webView != null) {
                    Log.d(TAG, "Injecting all customizations...");

                    // Inject CSS
                    injectCustomCss();

                    // Inject JavaScript
                    injectCustomJs();

                    executeJavaScript("setTimeout(function() {" +
                            "   console.log('All customizations injected successfully');" +
                            "}, 10);");

                } else {
                    Log.w(TAG, "WebView not ready for injection");
                }
            }
        }, 100);
    }

    public void injectCustomCss() {
        try {
            String customCss = getString(Strings.custom_css);

            // Check if CSS is not empty
            if (customCss != null && !customCss.trim().isEmpty()) {
                String cssContent = customCss.trim();
                if (cssContent.isEmpty()) {
                    Log.d(TAG, "Custom CSS is empty, skipping injection");
                    return;
                }

                // The CSS is embedded in a single-quoted JavaScript string, so its single quotes
                // are escaped: a{content:'x'} becomes a{content:\'x\'}. evaluateJavascript reads
                // the leading javascript: as a statement label, so the function still runs.
                String javascript = "javascript:(function() {" +
                        "   try {" +
                        "       var style = document.createElement('style');" +
                        "       style.type = 'text/css';" +
                        "       style.innerHTML = '" + cssContent.replace("'", "\\'") + "';" +
                        "       var head = document.head || document.getElementsByTagName('head')[0];" +
                        "       head.appendChild(style);" +
                        "       console.log('Custom CSS injected successfully');" +
                        "   } catch(e) {" +
                        "       console.log('CSS injection error: ' + e);" +
                        "   }" +
                        "})()";

                executeJavaScript(javascript);
                Log.d(TAG, "Custom CSS injection started");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in injectCustomCss: " + e.getMessage());
        }
    }

    // Inject custom JavaScript from string resources
    public void injectCustomJs() {
        // Runs the custom_js resource as is, after trimming, through executeJavaScript. A blank
        // resource runs nothing.
        try {
            String customJs = getString(Strings.custom_js);

            // Check if JavaScript is not empty
            if (customJs != null && !customJs.trim().isEmpty()) {
                String jsContent = customJs.trim();
                if (jsContent.isEmpty()) {
                    Log.d(TAG, "Custom JavaScript is empty, skipping injection");
                    return;
                }

                Log.d(TAG, "Injecting custom JavaScript");
                executeJavaScript(jsContent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in injectCustomJs: " + e.getMessage());
        }
    }

    /**
     * Does nothing without a WebView or with blank code. Otherwise it runs the code on the UI
     * thread with evaluateJavascript and, if that throws, retries once as a javascript: URL. Only
     * the first 50 characters are logged: a 120-character script logs characters 0 to 49 followed
     * by "...".
     */
    public void executeJavaScript(final String javascript) {
        // Check if WebView is available
        if (webView == null) {
            Log.w(TAG, "WebView is null, cannot execute JavaScript");
            return;
        }

        // Check if JavaScript is not empty
        if (javascript == null || javascript.trim().isEmpty()) {
            Log.d(TAG, "JavaScript code is empty, skipping execution");
            return;
        }

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Final check before execution
                    String jsCode = javascript.trim();
                    if (jsCode.isEmpty()) {
                        Log.d(TAG, "JavaScript code is empty");
                        return;
                    }

                    Log.d(TAG, "Executing JavaScript: " + jsCode.substring(0, Math.min(50, jsCode.length())) + "...");

                    webView.evaluateJavascript(jsCode, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            Log.d(TAG, "JavaScript executed successfully, return value: " + value);
                        }
                    });

                } catch (Exception e) {
                    Log.e(TAG, "Error executing JavaScript: " + e.getMessage());
                    // Try alternative method
                    try {
                        String jsCode = javascript.trim();

                        webView.loadUrl("javascript:" + jsCode);
                        Log.d(TAG, "JavaScript executed via alternative method");
                    } catch (Exception e2) {
                        Log.e(TAG, "Alternative method also failed: " + e2.getMessage());
                    }
                }
            }
        });
    }

    public void reloadPage() {
        if (circleProgressEnabled) {
            View loadingView = findViewById(Ids.circle_msw_progress);
            if (loadingView != null) {
                loadingView.setVisibility(View.VISIBLE);
            }
        }
        // An empty currentUrl falls back to the home URL, and the current retryCount is passed
        // through to loadPage.
        loadPage(!currentUrl.equals("") ? currentUrl : homeUrl, false, retryCount); //---load previous url
    }

    public void onLocationFailed(int status, int errorCode) {
        /* To be implemented in custom apps if the feature is needed
         * Called when the location cannot be obtained
         * errorCode 1 = Cannot get location
         */
    }

    //Return false: To load url in WebView
    //Return true: The url was handled by the app
    public boolean handleUrlOverride(WebView view, String url) {
        // A return of false lets the WebView load the URL itself; true means it was handled here.
        // App schemes are handled first, whatever the network state. Then comes offline handling,
        // then the offloc, fcm and refresh pseudo schemes, and finally the host rule for ordinary
        // links.
        if (menuButtons != null && menuButtons.isExpanded()) {
            menuButtons.collapse();
        }
        boolean connected = NetworkStatus.isConnected(this);
        // Each of these prefixes returns true, so the WebView never loads them. intent: URLs are
        // swallowed with no action.
        if (url.startsWith("tel:") || url.startsWith("smsto:") || url.startsWith("rate:") || url.startsWith("share:") ||
                url.startsWith("exit:") || url.startsWith("geo:") || url.startsWith("market:") || url.startsWith("intent:") ||
                url.startsWith("instagram://") || url.startsWith("whatsapp://") || url.startsWith("tg://") ||
                url.startsWith("t.me/") || url.startsWith("ita://") || url.startsWith("eitaa://")) {
            setProgressVisible(false);
            if (url.startsWith("tel:")) {
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(Strings.no_dialer_app), Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("smsto:")) {
                final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(Strings.no_sms_app), Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("geo:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(Strings.no_map_app), Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("market:")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(Strings.no_market_app), Toast.LENGTH_SHORT).show();
                }
            } else if (url.startsWith("intent:")) {
                // Nothing to do
            } else if (url.startsWith("instagram://") || url.startsWith("whatsapp://") ||
                    url.startsWith("tg://") || url.startsWith("ita://") || url.startsWith("eitaa://")
                    || url.startsWith("t.me/")) {
                //--- Social Network App's URL ---
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    //--- Open the app's page in the store ---
                    String appPackageName = "";
                    if (url.startsWith("instagram://"))
                        appPackageName = "com.instagram.android";
                    else if (url.startsWith("whatsapp://"))
                        appPackageName = "com.whatsapp";
                    else if (url.startsWith("tg://") || url.startsWith("t.me/"))
                        appPackageName = "org.telegram.messenger";
                    else if (url.startsWith("ita://") || url.startsWith("eitaa://"))
                        appPackageName = "org.ir.eitaa";
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            } else if (url.startsWith("exit:")) {
                // exit: shows the home screen; the activity is not finished.
                goHome();
            } else if (url.startsWith("rate:")) {   //rate function
                // rate: opens the store listing of this app's own package, with the same
                // market-then-web fallback.
                final String appPackageName = getPackageName(); // package name of the app
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            } else if (url.startsWith("share:")) {   //share link
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, view.getTitle());
                // The shared text is the page title, a newline, "Visit: " and the URL with every
                // "share:" removed. share:abc from a page titled T gives T, a newline, then Visit:
                // abc.
                sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        view.getTitle()
                                + "\nVisit: " +
                                (Uri.parse(url).toString().replace("share:", "")));
                try {
                    startActivity(Intent.createChooser(sendIntent, getString(Strings.share_title)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, getString(Strings.share_failed), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (!connected) {
            // Offline in offline mode, it returns false so the WebView tries the link under the
            // cache-first mode, and the no-internet toast appears only when the cache directory is
            // empty. Offline without offline mode, it shows the toast, hides the circle and blocks
            // the link by returning true.
            if (offlineMode) {
                if (!hasCache()) {
                    Toast.makeText(getApplicationContext(),
                            getString(Strings.no_internet), Toast.LENGTH_SHORT).show();
                    setProgressVisible(false);
                }
                return false;
            }
            Toast.makeText(getApplicationContext(),
                    getString(Strings.no_internet), Toast.LENGTH_SHORT).show();
            setProgressVisible(false);
        } else {
            // Online links show the circle first. For links handed back to the WebView,
            // onPageStarted shows it again and onPageFinished hides it.
            setProgressVisible(true);
            if (url.startsWith("offloc:")) {
                // offloc: reloads the home page with the location appended. A fix of 1.5,-2.25
                // loads the home URL followed by ?loc=1.5,-2.25.
                loadPage(homeUrl + "?loc=" + fetchLocation(), false, retryCount);
            } else if (url.startsWith("fcm:")) {
                // fcm: appends whatever fetchFcmToken returns now, which is empty until an earlier
                // fetch has succeeded.
                loadPage(homeUrl + "?fcm=" + fetchFcmToken(), false, retryCount);
            } else if (url.startsWith("refresh:")) {
                Uri u = Uri.parse(url);
                String query = u.toString().replace("refresh:", "");

                // matches needs the whole remainder to equal URL. Only refresh:URL resets
                // currentUrl to home before the reload; refresh: alone or refresh:url reloads the
                // current page.
                boolean result = query.matches("URL");
                if (result) {
                    currentUrl = homeUrl;
                }
                reloadPage();
            } else {
                //--- Keep current url in WebView ---
                String host = extractHost(url);
                if (host.equals(baseHost) || (!host.isEmpty() && (!allowExternalNavigation || externalHosts.contains(host)))) {
                    return false;
                }
                //--- Open other URLs in external browser ---
                loadPage(url, true, retryCount);
            }
        }
        return true;
    }

    /**
     * These switches are static, so they last as long as the process, and each onCreate overwrites
     * them from resources.
     */
    static boolean jsEnabled;
    static boolean fileUploadEnabled;
    static boolean cameraEnabled;
    static boolean extraUploadOption;
    static boolean multipleFiles;
    static boolean geolocationEnabled;
    static boolean autoRefreshEnabled;
    static boolean progressBarEnabled;
    static boolean zoomEnabled;
    static boolean extraViewOption;
    static boolean offlineMode;
    static boolean downloadManagerEnabled;
    private ValueCallback legacyFileCallback;
    static boolean externalBrowserEnabled;
    static boolean pullToRefreshEnabled;
    static boolean allowExternalNavigation;
    static boolean supportMultipleWindows;
    /**
     * Set in onShowFileChooser and answered once, by onActivityResult or clearFileCallbacks, which
     * then null it.
     */
    private ValueCallback fileChooserCallback;
    /**
     * Only a default; onCreate replaces it with app_language, and the value fa selects the fa
     * error page.
     */
    String language = "fa";
    FloatingActionsMenu menuButtons;
    HashMap valuesMap = new HashMap<>();
    private SecureRandom secureRandom = new SecureRandom();
    /**
     * Set to this activity in onCreate. It serves as the exit dialog context and is passed to
     * MenuItemLoader.shareApk from the menu.
     */
    Context appContext;
    int appStatus;

    /**
     * Shows a yes/no dialog when context is an Activity that is not finishing, and does nothing
     * otherwise, including for a null context. Yes finishes this activity, and no only dismisses
     * the dialog. cancelStatus controls whether back or an outside tap can dismiss it.
     */
    public void showExitDialog(Context context, String title, String message, boolean cancelStatus) {
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            // Setting Title
            alertDialog.setTitle(title);
            // Setting Message
            alertDialog.setMessage(message);
            // Setting cancel button able
            alertDialog.setCancelable(cancelStatus);
            alertDialog.setPositiveButton(getString(Strings.exit_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton(getString(Strings.exit_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // Showing Alert Message
            try {
                alertDialog.show();
            } catch (Exception e) {
                Log.e(TAG, "Error showing exit dialog", e);
            }
        }
    }

    /**
     * Request code 1 matches case 1 in onRequestPermissionsResult and the location code of
     * hasPermission.
     */
    private void requestLocationPermission() {
        if (!locationPermissionRequested) {
            locationPermissionRequested = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Request code 4 matches the notification case in onRequestPermissionsResult. Below Android 13
     * the flag is set but nothing is requested, so later calls in this run do nothing.
     */
    private void requestNotificationPermission() {
        if (!notificationPermissionRequested) {
            notificationPermissionRequested = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        4);
            }
        }
    }

    /**
     * Acts only on Android 13 or later while notifications are not granted. When the system says a
     * rationale should be shown, a dialog explains first and the request waits for Allow, while
     * Deny turns notifications off for this run. Otherwise it asks directly.
     */
    private void requestPostNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                // Explain why the permission is needed before asking
                new AlertDialog.Builder(this)
                        .setTitle(getString(Strings.notification_permission_title))
                        .setMessage(getString(Strings.notification_permission_message))
                        .setPositiveButton(getString(Strings.permission_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestNotificationPermission();
                            }
                        })
                        .setNegativeButton(getString(Strings.permission_deny), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notificationsEnabled = false;
                            }
                        })
                        .show();
                return;
            }
            requestNotificationPermission();
        }
    }

    /**
     * Creates the channel only on Android 8 or later, and only when no channel with channelId
     * exists. A device that already has the channel keeps its old name, description and settings.
     */
    private void createNotificationChannel() {
        if (notificationsEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        getString(Strings.notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(getString(Strings.notification_channel_description));
                channel.setLightColor(Color.RED);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Handles file uploads, geolocation prompts and load progress for the WebView.
     */
    private class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // With uploads disabled, it shows a toast and returns false, leaving the callback
            // untouched.
            if (!fileUploadEnabled) {
                Toast.makeText(getApplicationContext(),
                        getString(Strings.file_upload_disabled), Toast.LENGTH_LONG).show();
                return false;
            }

            // The callback is kept for onActivityResult. multipleFiles follows the page's request
            // and is true only for MODE_OPEN_MULTIPLE.
            fileChooserCallback = filePathCallback;
            multipleFiles = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

            // Get accepted types
            String[] acceptTypes = fileChooserParams.getAcceptTypes();

            return launchFileChooser(acceptTypes, fileChooserParams.isCaptureEnabled());
        }

        private boolean launchFileChooser(String[] acceptTypes, boolean isCaptureEnabled) {
            try {
                // Clearing the camera target first keeps a photo target from an earlier chooser
                // from being returned for this one.
                cameraImageUri = null;
                cameraImagePath = null;

                Intent chooserIntent;

                // Check if file type matches accept types
                if (acceptsImages(acceptTypes)) {
                    // Camera and gallery intents for images
                    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    galleryIntent.setType("image/*");
                    galleryIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (multipleFiles) {
                        galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    Intent cameraIntent = null;
                    if (cameraEnabled) {
                        cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = createImageFile();
                        if (photoFile != null) {
                            // The authority, the package name plus .provider, has to match a
                            // FileProvider declared for the app. Otherwise getUriForFile throws,
                            // and the catch below cancels the upload.
                            cameraImageUri = FileProvider.getUriForFile(
                                    MainActivity.this,
                                    getPackageName() + ".provider",
                                    photoFile
                            );
                            cameraImagePath = photoFile.getAbsolutePath();
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    }

                    // Chooser for images
                    chooserIntent = Intent.createChooser(galleryIntent, "\u0639\u06a9\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f \u06cc\u0627 \u0627\u0632 \u06af\u0627\u0644\u0631\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f");
                    // The camera is offered only when an activity resolves the capture intent;
                    // otherwise only the gallery picker appears.
                    if (cameraIntent != null && cameraIntent.resolveActivity(getPackageManager()) != null) {
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                    }
                } else {
                    // For non-image files
                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    fileIntent.setType("*/*"); // Accept all types
                    fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (multipleFiles) {
                        fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    if (acceptTypes != null && acceptTypes.length > 0 && !acceptTypes[0].isEmpty()) {
                        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);
                    }

                    chooserIntent = Intent.createChooser(fileIntent, "\u0641\u0627\u06cc\u0644 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f");
                }

                startActivityForResult(chooserIntent, 1);
                return true;

            } catch (Exception e) {
                Log.e(TAG, "File chooser error", e);
                clearFileCallbacks();
                return false;
            }
        }

        /**
         * With geolocation off, the site is refused. With permission already granted, it is
         * allowed with retain false, so the WebView asks again on a later page. Otherwise the
         * callback and origin are held until the runtime permission result answers them.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            if (hasPermission(1)) {
                callback.invoke(origin, true, false);
            } else {
                // Answered in onRequestPermissionsResult
                geoCallback = callback;
                geoOriginValue = origin;
                requestLocationPermission();
            }
        }

        // Progress bar
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The bar is reset to 0 when the load reaches 100, so it shows empty between loads.
            if (progressBarEnabled) {
                if (progressBar != null) {
                    progressBar.setProgress(newProgress);
                    if (newProgress == 100) {
                        progressBar.setProgress(0);
                    }
                }
            }
        }
    }

    /**
     * Routes link clicks to handleUrlOverride, drives the circle on page start and finish, injects
     * customisations, and retries or replaces pages that fail to load.
     */
    private class PageClient extends WebViewClient {
        /**
         * Becomes true once a main-frame error is reported for the current load. onPageStarted
         * clears it, and onPageFinished reads it to decide whether retryCount can be reset.
         */
        private boolean loadFailed;

        /**
         * Failures while offline go straight to the error page. Online failures retry the failing
         * URL after 2000 ms while retryCount is below 2: the first failure is retry 1, the second
         * is retry 2, and the third loads the bundled error page.
         */
        private void showLoadError(String failingUrl, String description, int errorCode) {
            Log.w(TAG, "WebView error: " + description + " Code: " + errorCode);
            loadFailed = true;
            setProgressVisible(false);

            if (!NetworkStatus.isConnected(MainActivity.this)) {
                if (language.equalsIgnoreCase("fa")) {
                    loadPage("file:///android_asset/errorfa.html", false, retryCount);
                } else {
                    loadPage("file:///android_asset/error.html", false, retryCount);
                }
                return;
            }

            // Retry a few times before showing the error page
            if (retryCount < 2) {
                retryCount++;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadPage(failingUrl, false, retryCount); // فقط reload
                    }
                }, 2000);
            } else {
                if (language.equalsIgnoreCase("fa")) {
                    loadPage("file:///android_asset/errorfa.html", false, retryCount);
                } else {
                    loadPage("file:///android_asset/error.html", false, retryCount);
                }
            }
        }

        /**
         * Request-based overload. Both overloads record the URL as current before deciding, even
         * when it is then opened outside the WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            MainActivity.this.currentUrl = url;
            return handleUrlOverride(view, url);
        }

        /**
         * String-based overload, for platforms that call this older form.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            MainActivity.this.currentUrl = url;
            return handleUrlOverride(view, url);
        }

        // Progress control
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Location is refreshed on every page start, which renews the lat and long cookies.
            if (geolocationEnabled && hasPermission(1)) {
                fetchLocation();
            }
            splashShown = false;
            loadFailed = false;
            currentUrl = url;

            // The circle is shown for ordinary pages but not for the app-handled prefixes listed
            // here.
            if (!url.startsWith("tel:") && !url.startsWith("smsto:") && !url.startsWith("rate:")
                    && !url.startsWith("share:") && !url.startsWith("market:") && !url.startsWith("geo:")
                    && !url.startsWith("exit:")) {
                setProgressVisible(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!loading) {
                loading = true;
            }
            // Only a load without an error resets retryCount, so a failed attempt that still
            // reaches onPageFinished keeps its count.
            if (!loadFailed) {
                retryCount = 0;
            }

            // Hide CircleProgress First
            setProgressVisible(false);

            // Injection After page load
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //***Injection of CSS and JS
                    injectCustomizations();
                }
            }, 100);

            try {
                // flush writes cookies, including the token and location ones, to persistent
                // storage.
                CookieManager.getInstance().flush();
            } catch (Exception e) {
                Log.e(TAG, "Cookie flush failed", e);
            }
        }

        /**
         * Older overload, which reports failures of the main page only, so it goes straight to
         * showLoadError.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            // Legacy error callback: retry or show the error page
            showLoadError(failingUrl, description, errorCode);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            // Subresource failures, such as one missing image, are ignored here; only the main
            // document triggers retries or the error page.
            if (request.isForMainFrame()) {
                showLoadError(request.getUrl().toString(),
                        error.getDescription().toString(), error.getErrorCode());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load and shows a toast; the user cannot choose to
            // continue.
            handler.cancel();
            Toast.makeText(MainActivity.this, getString(Strings.ssl_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    //---------------------------
    //Load a page in the WebView or in an external browser
    void loadPage(String url, Boolean externalBrowser, int retries) {
        // Collapses the menu, records the URL as current, and sends the user to the home screen
        // when more than 2 retries are passed. External requests go to ACTION_VIEW; any other URL
        // has to pass isValidUrl before the WebView loads it.
        if (menuButtons != null && menuButtons.isExpanded()) {
            menuButtons.collapse();
        }
        currentUrl = url;

        // The counter is reset before leaving, so the next load starts from zero.
        if (retries > 2) {
            retryCount = 0;
            goHome();
            return;
        }

        if (externalBrowser) {
            setProgressVisible(false);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(Strings.no_browser_app),
                        Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (isValidUrl(url)) {
            // Show progress before loading
            setProgressVisible(true);

            Map<String, String> extraHeaders = new HashMap<>();
            // The current page becomes the Referer. On the very first load the WebView has no URL
            // yet, so the header is sent empty.
            extraHeaders.put("Referer", webView.getUrl() != null ? webView.getUrl() : "");
            webView.loadUrl(url, extraHeaders);
        } else {
            Log.e(TAG, "Invalid URL: " + url);
            Toast.makeText(this, getString(Strings.invalid_url), Toast.LENGTH_SHORT).show();
        }
    }

    // Check if URL is valid (URL syntax or file)
    private boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        try {
            // Simple URL validation
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return url.startsWith("file:///android_asset/") ||
                    url.startsWith("file:///");
        }
    }

    /**
     * Codes follow the table below and match the request codes passed to requestPermissions; any
     * other code returns false.
     */
    public boolean hasPermission(int status) {
      /*status--->
      1->Location
	  2->External storage (read/write)
	  3->Camera
	  4->Notification
	  */
        switch (status) {
            case 1:
                return ContextCompat.checkSelfPermission(
                        MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            case 2:
                // From Android 11 on, storage write permission is not checked and counts as
                // granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return true; // Not checked from Android 11
                } else {
                    return ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED;
                }
            case 3:
                return ContextCompat.checkSelfPermission(
                        MainActivity.this, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return ContextCompat.checkSelfPermission(
                            MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED;
                } else {
                    return true; // Notifications don't need permission on older versions
                }
            default:
                return false;
        }
    }

    /**
     * Handles only request code 1, the file chooser. Cancel answers null. OK builds the result
     * from clip data for several files, from getData for one, or from the camera URI when the
     * intent carries neither. Picking three images returns an array of three URIs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 1) {
            try {
                if (fileChooserCallback != null || legacyFileCallback != null) {
                    if (resultCode == RESULT_CANCELED) {
                        clearFileCallbacks();
                        return;
                    }
                    if (resultCode == RESULT_OK) {
                        Uri[] results;
                        if (intent != null && intent.getClipData() != null) {
                            // Multiple files selected
                            int count = intent.getClipData().getItemCount();
                            results = new Uri[count];
                            for (int index = 0; index < count; index++) {
                                results[index] = intent.getClipData().getItemAt(index).getUri();
                            }
                        } else if (intent != null && intent.getData() != null) {
                            // parseResult turns the single data URI into a one-element array.
                            results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
                        } else {
                            // Photo taken with the camera
                            if (cameraImageUri != null) {
                                results = new Uri[]{cameraImageUri};
                            } else {
                                results = null;
                            }
                        }
                        if (fileChooserCallback != null) {
                            fileChooserCallback.onReceiveValue(results);
                            fileChooserCallback = null;
                            return;
                        }
                        if (legacyFileCallback != null) {
                            // The legacy callback takes one URI, so only the first result reaches
                            // it.
                            legacyFileCallback.onReceiveValue(results != null ? results[0] : null);
                            legacyFileCallback = null;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error processing result", e);
                clearFileCallbacks();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(Menus.main_menu, menu);
        return true;
    }

    /**
     * The WebView is stopped, unhooked from both clients and destroyed. The fields are then
     * nulled, so delayed posts that check for a null webView or swipeLayout skip their work.
     */
    @Override
    protected void onDestroy() {
        // Clean up WebView to prevent memory leaks
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(null);
            swipeLayout = null;
        }

        super.onDestroy();
    }

    /**
     * With js_back_handler false, a page with history steps back unless back_mode is allpage;
     * otherwise handleBack runs the double-press exit. With any other js_back_handler value, the
     * page is asked through handleExitRequest. Returning true consumes the key, so default
     * handling does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView == null) {
                return super.onKeyDown(keyCode, event);
            }
            if (getResources().getString(Strings.js_back_handler).equalsIgnoreCase("false")) {
                if (webView.canGoBack() && (getString(Strings.back_mode) == null ||
                        !getString(Strings.back_mode).equalsIgnoreCase("allpage"))) {
                    goBackInWebView();
                } else {
                    handleBack();
                }
            } else {
                handleExitRequest();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1: // Location permission
                // Reset first, so a later geolocation prompt can ask again.
                locationPermissionRequested = false;
                // An empty grantResults, as from an interrupted request, counts as a denial.
                // Either way the held geolocation callback is answered and then cleared.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(Strings.location_permission_granted), Toast.LENGTH_SHORT).show();
                    if (geoCallback != null && geoOriginValue != null) {
                        geoCallback.invoke(geoOriginValue, true, false);
                    }
                    fetchLocation();
                } else {
                    Toast.makeText(this, getString(Strings.location_permission_denied), Toast.LENGTH_SHORT).show();
                    if (geoCallback != null && geoOriginValue != null) {
                        geoCallback.invoke(geoOriginValue, false, false);
                    }
                }
                // Clear callbacks after use
                geoCallback = null;
                geoOriginValue = null;
                break;

            // Camera and storage results only report the outcome and cancel any pending upload;
            // the upload is not restarted.
            case 3: // Camera permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(Strings.camera_permission_granted), Toast.LENGTH_SHORT).show();
                    clearFileCallbacks();
                } else {
                    Toast.makeText(this, getString(Strings.camera_permission_denied), Toast.LENGTH_SHORT).show();
                    clearFileCallbacks();
                }
                break;

            case 2: // File permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(Strings.storage_permission_granted), Toast.LENGTH_SHORT).show();
                    clearFileCallbacks();
                } else {
                    Toast.makeText(this, getString(Strings.storage_permission_denied), Toast.LENGTH_SHORT).show();
                    clearFileCallbacks();
                }
                break;
            case 4: // Notification permission
                // A grant creates the channel, and a denial turns notifications off for this run.
                notificationPermissionRequested = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(Strings.notification_permission_granted),
                            Toast.LENGTH_SHORT).show();
                    createNotificationChannel();
                } else {
                    Toast.makeText(this, getString(Strings.notification_permission_denied),
                            Toast.LENGTH_SHORT).show();
                    notificationsEnabled = false;
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Screenshot protection and the location cookies are refreshed on every return to the
        // foreground.
        applyScreenshotProtection();
        if (geolocationEnabled && hasPermission(1)) {
            fetchLocation();
        }
    }

    /**
     * Creates an empty .jpg file in the app's external pictures directory, or in internal files
     * when that is unavailable. The name is JPEG_, a yyyyMMdd_HHmmss timestamp, an underscore,
     * digits added by createTempFile, then .jpg, so two photos in the same second still get
     * different files. Throws IOException when the directory cannot be created.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            // Fallback to internal storage if external is not available
            storageDir = getFilesDir();
        }
        // Ensure the directory exists
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                throw new IOException("Failed to create directory: " + storageDir.getAbsolutePath());
            }
        }
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        Log.d(TAG, "Image file created at: " + image.getAbsolutePath());
        return image;
    }

    // Go to the device home screen
    public void goHome() {
        // Shows the device home screen; this activity is not finished. Without a home app, only a
        // log line results.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No home activity found", e);
        }
    }

    /**
     * A splash_screen value of main turns the splash on, and splash_type chooses it. Types 1 and 2
     * show an inflated layout for 3000 ms, type 3 plays the bundled video, and any other type
     * shows the WebView at once. Every path ends with splash_layout gone and msw_view visible.
     */
    private void showSplash() {
        RelativeLayout main = findViewById(Ids.splash_layout);

        if (getString(Strings.splash_screen).equalsIgnoreCase("main")) {
            if (getString(Strings.splash_type).equals("1")) {
                loading = false;
                View layout = getLayoutInflater().inflate(Layouts.splash_one,
                        main, false);
                main.addView(layout);
                // Type 1 hides the splash text view inside the inflated layout.
                TextView text = findViewById(Ids.splash_text);
                text.setVisibility(View.GONE);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }

                setStatusBarForPage("splash");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(Ids.splash_layout).setVisibility(View.GONE);
                        findViewById(Ids.msw_view).setVisibility(View.VISIBLE);
                        setStatusBarForPage("main");
                    }
                }, 3000);

            } else if (getString(Strings.splash_type).equals("2")) {
                loading = false;
                View layout = getLayoutInflater().inflate(Layouts.splash_two,
                        main, false);
                main.addView(layout);

                if (getActionBar() != null) {
                    getActionBar().hide();
                }

                setStatusBarForPage("splash");

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(Ids.splash_layout).setVisibility(View.GONE);
                        findViewById(Ids.msw_view).setVisibility(View.VISIBLE);
                        setStatusBarForPage("main");
                    }
                }, 3000);

            } else if (getString(Strings.splash_type).equals("3")) {
                loading = false;
                View v = getLayoutInflater().inflate(Layouts.splash_video, main, false);
                main.addView(v);
                //------Video Start----------------------------
                splashVideo = findViewById(Ids.splash_video);
                // An android.resource URI addresses the raw video by package name and resource id.
                Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + Raw.splash_video);
                splashVideo.setVideoURI(video);

                setStatusBarForPage("splash");

                if (getActionBar() != null) {
                    getActionBar().hide();
                }

                // Loop the video and hide the splash after one run
                splashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // The video loops, so it keeps playing until the splash is hidden after
                        // one clip length, as reported by getDuration.
                        mp.setLooping(true);
                        splashVideo.start();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(Ids.splash_layout).setVisibility(View.GONE);
                                findViewById(Ids.msw_view).setVisibility(View.VISIBLE);
                                setStatusBarForPage("main");
                            }
                        }, mp.getDuration());
                    }
                });
            } else {
                findViewById(Ids.splash_layout).setVisibility(View.GONE);
                findViewById(Ids.msw_view).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(Ids.splash_layout).setVisibility(View.GONE);
            findViewById(Ids.msw_view).setVisibility(View.VISIBLE);
        }
    }

    public static String extractHost(String url) {
        if (url != null && url.length() != 0) {
            if (!url.startsWith("http") && !url.startsWith("www")) {
                return "";
            }
            URL netUrl = null;
            try {
                netUrl = new URL(url);
            } catch (MalformedURLException e) {
            }

            if (netUrl != null) {
                return netUrl.getHost().toLowerCase().replace("www.", "");
            }
        }
        return "";
    }

    /**
     * Sets FLAG_SECURE when the prevent_screenshot resource is true and clears it otherwise. The
     * flag blocks screenshots and blanks the window in recent apps, and a missing resource reads
     * as false.
     */
    private void applyScreenshotProtection() {
        try {
            boolean preventScreenshot = getStringResource("prevent_screenshot")
                    .equalsIgnoreCase("true");

            if (preventScreenshot) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
                Log.d(TAG, "Screenshot protection enabled");
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                Log.d(TAG, "Screenshot protection disabled");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in screenshot protection: " + e.getMessage());
        }
    }

    public void setStatusBarForPage(String pageType) {
        // Draw system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // splash, in any case, selects black; any other page type selects the app colour.
        if (pageType.equalsIgnoreCase("splash")) {
            // Set black color for splash screen
            getWindow().setStatusBarColor(getResources().getColor(Colors.color_black));
        } else {
            // Set default color for main page
            getWindow().setStatusBarColor(getResources().getColor(Colors.MSWColor));
        }
    }

    /**
     * tel: links open the dialer; every other URL goes to an external app through loadPage.
     */
    public void openLink(String url) {
        if (url.startsWith("tel:")) {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(Strings.no_dialer_app), Toast.LENGTH_SHORT).show();
            }
        } else {
            loadPage(url, true, retryCount);
        }
    }

    /**
     * Shows or hides the circle through runOnUiThread, so it can be called from any thread. With
     * the circle disabled it does nothing.
     */
    private void setProgressVisible(final boolean visible) {
        if (circleProgressEnabled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View loadingView = findViewById(Ids.circle_msw_progress);
                    if (loadingView != null) {
                        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                }
            });
        }
    }

    //for file upload
    private String cameraImagePath;
    // external navigation
    private String externalHosts;

}//---End of MainActivity class---
