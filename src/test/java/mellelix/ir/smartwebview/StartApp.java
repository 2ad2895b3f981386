/*
 * Builds a launch intent, resolves which of the app's activities handles it, and builds that
 * activity through Robolectric. It then advances the paused main looper by five seconds. If that
 * first activity has finished and started an explicit component, that one is built too. Finally it
 * prints the front activity, the web view's last URL and visibility, every visible text, the
 * latest toast, and the texts of a dialog that is showing.
 */
package mellelix.ir.smartwebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

// The app's start in its host, Robolectric (README): the launcher intent, or a VIEW intent for -Durl=...,
// with the real clock and settings; prints what the screen shows once the splash is over. Not a test.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An empty or missing url property means a launcher start; any other value is parsed as
        // the VIEW intent's data.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Limiting the intent to the app's own package makes resolveActivity choose among this
        // app's activities only. resolveActivity returns null when none matches.
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        Activity activity = launch(intent, target.activityInfo.name);
        // Advancing the main looper by five seconds lets delayed messages posted during setup run
        // before anything is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Only one hop is followed. The started activity is built from the intent it was started
        // with, and any further activity it starts is not.
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            activity = launch(next, next.getComponent().getClassName());
        }
        System.out.println("Activity in front: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        WebView webView = root.findViewById(Ids.msw_view);
        // findViewById gives null when the front activity has no view with this id, so the URL
        // line is printed only when a web view exists.
        if (webView != null) {
            System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl()
                    + (webView.isShown() ? " (shown)" : " (hidden)"));
        }
        printTexts(root);
        // The latest toast is the last one shown in the whole run, so it may come from either
        // activity.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    @SuppressWarnings("unchecked")
    static Activity launch(Intent intent, String className) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(className);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void printTexts(View view) {
        // Hidden or fully transparent views are skipped along with their whole subtree. isShown
        // also needs every ancestor to be visible, so only text a user could see is printed.
        if (!view.isShown() || view.getAlpha() == 0) {
            return;
        }
        // Empty texts are skipped. Buttons extend TextView, so their labels print too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
