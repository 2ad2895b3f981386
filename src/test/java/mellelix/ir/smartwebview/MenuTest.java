/*
 * Tests for MainActivity's floating action menu: its buttons match the configured titles in order,
 * each button loads a page, starts an intent or finishes the activity, and scrolling the web view
 * closes an expanded menu. Each test starts a fresh activity through the inherited start(), and
 * buttons() indexes the menu's MenuButton children by title so the tests can click them by name.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.getbase.floatingactionbutton.FloatingActionsMenu;

import org.junit.Test;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MenuTest extends AppHarness {

    /**
     * Walks only the menu's direct children and skips any that aren't a MenuButton. The
     * LinkedHashMap keeps child order, so the keys come out in menu order. If two buttons share a
     * title, only the later one stays in the map.
     */
    static Map<String, MenuButton> buttons(MainActivity activity) {
        Map<String, MenuButton> buttons = new LinkedHashMap<>();
        FloatingActionsMenu menu = activity.menuButtons;
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof MenuButton) {
                buttons.put(((MenuButton) child).getTitle(), (MenuButton) child);
            }
        }
        return buttons;
    }

    @Test
    public void theMenuHoldsAButtonForEachConfiguredItem() {
        MainActivity activity = start();
        List<String> titles = new ArrayList<>(buttons(activity).keySet());
        // Comparing lists checks both the titles and their order against the string array
        // resource. java.util.Arrays is written out in full because Arrays here names a class in
        // this package.
        assertEquals(java.util.Arrays.asList(activity.getResources().getStringArray(Arrays.menu_titles)), titles);
        assertEquals(View.VISIBLE, activity.menuButtons.getVisibility());
    }

    @Test
    public void eachActionDoesItsWork() {
        MainActivity activity = start();
        Map<String, MenuButton> buttons = buttons(activity);

        // Shop is clicked before Home, so the second assertion shows that Home reloads HOME rather
        // than the URL never having changed.
        buttons.get("Shop").performClick();
        assertEquals(HOME + "shop/", loaded(activity));
        buttons.get("Home").performClick();
        assertEquals(HOME, loaded(activity));

        buttons.get("Call us").performClick();
        // Dial and SMS actions are checked through the next started intent: its action and its
        // encoded data string.
        Intent dial = nextStarted(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:%2B15555550100", dial.getDataString());

        buttons.get("Message us").performClick();
        Intent sms = nextStarted(activity);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:%2B15555550100", sms.getDataString());

        buttons.get("Share").performClick();
        // The started intent carries the share intent in EXTRA_INTENT, the way a chooser wraps its
        // target, so the text is read from the inner intent.
        Intent share = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Have a look at https://example.com/", share.getStringExtra(Intent.EXTRA_TEXT));

        buttons.get("Share the app").performClick();
        Intent apk = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        // The APK is expected as a content URI under the app's provider authority, naming a file
        // in the cache path.
        assertEquals(Uri.parse("content://mellelix.ir.smartwebview.provider/cache/mellelix.ir.smartwebview.apk"),
                apk.getParcelableExtra(Intent.EXTRA_STREAM));

        // isFinishing is checked first, so the later true can only come from the Exit click.
        assertFalse(activity.isFinishing());
        buttons.get("Exit").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scrollingThePageDownClosesAnOpenMenu() {
        MainActivity activity = start();
        activity.menuButtons.expand();
        assertTrue(activity.menuButtons.isExpanded());
        // Only the scroll is applied, with no touch on the menu, so the collapse must come from
        // scrolling the page.
        activity.webView.scrollTo(0, 300);
        assertFalse(activity.menuButtons.isExpanded());
    }
}
