/*
 * Base class for the Robolectric tests. Before each test it sets the clock, clears the script
 * recorder and clears FileProvider's cache. It offers helpers to start MainActivity, advance the
 * main looper and read what the WebView, toasts and started intents recorded. startWith swaps
 * selected string resources through the Configured subclass, whose overrides sit in a static map
 * that is cleared after each test. ScriptRecorder shadows WebView so that every evaluateJavascript
 * call is kept in order.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Starts the app as Android would, with the app's clock inside the trial period
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "mellelix.ir.smartwebview", shadows = AppHarness.ScriptRecorder.class)
public abstract class AppHarness {
    static final long DAY = 24L * 60 * 60 * 1000;
    static final String HOME = "https://example.com/";

    @Before
    public void openTrialPeriod() {
        // Sets the clock one day and one hour after the create time read from the app's string
        // resource. For a create time T, the clock becomes T + 86,400,000 + 3,600,000 = T +
        // 90,000,000 ms.
        setClock(createTime() + DAY + 60 * 60 * 1000);
        // The recorder's list is static, so without this it would still hold the previous test's
        // scripts.
        ScriptRecorder.scripts.clear();
        // FileProvider keeps the folders it found for good; each test has folders of its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void clearSettings() {
        // The override map is static and shared by every Configured activity, so leftover entries
        // would change the next test's settings.
        Configured.settings.clear();
    }

    static long createTime() {
        return Long.parseLong(RuntimeEnvironment.getApplication().getString(Strings.app_create_time));
    }

    static void setClock(long millis) {
        SystemClock.setCurrentTimeMillis(millis);
    }

    static void idle(long millis) {
        // Runs the main-looper tasks that fall due within this span of simulated time, such as
        // delayed posts; 0 runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before returning
        // it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Starts the app built with other values for some of its settings (string resources)
    static MainActivity startWith(String... namesAndValues) {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Arguments come in name, value pairs, such as "splash_type", "2"; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A name with no matching string resource resolves to 0, so its override keys an id
            // that no resource lookup uses.
            int id = res.getIdentifier(namesAndValues[i], "string", "mellelix.ir.smartwebview");
            Configured.settings.put(id, namesAndValues[i + 1]);
        }
        // Starts the Configured subclass, so every getString call the activity makes sees the
        // overridden values.
        return Robolectric.buildActivity(Configured.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    static String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    static WebViewClient client(MainActivity activity) {
        return shadowOf(activity.webView).getWebViewClient();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * MainActivity whose string lookups come from the static settings map whenever an id is
     * present there; all other lookups go to the real resources.
     */
    public static class Configured extends MainActivity {
        static final Map<Integer, String> settings = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built once per activity and reused, so every call returns the same
            // Resources object.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getClassLoader()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is overridden; other ways of reading a string
                        // resource still return the built values.
                        return settings.containsKey(id) ? settings.get(id) : super.getString(id);
                    }
                };
                // Shares the base implementation, so everything except the overridden getString
                // resolves exactly as in MainActivity.
                resources.setImpl(base.getImpl());
            }
            return resources;
        }
    }

    // Keeps every script a page is given, not only the last
    @Implements(WebView.class)
    public static class ScriptRecorder extends ShadowWebView {
        /**
         * Static so that the tests can read it without holding the shadow instance;
         * openTrialPeriod clears it before each test.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Calls through, so the shadow still keeps its own record of the last script.
            super.evaluateJavascript(script, callback);
        }
    }
}
