/*
 * Tests the trial period shown in the powered-by text. Within the period the text shows the days
 * left and opens the configured link outside the app. Once the clock is past 30 * DAY after
 * creation, MainActivity finishes during create and starts DisableActivity with the period_ended
 * message. A period_days of -1 hides the text and loads the home page.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrialTest extends AppHarness {

    @Test
    public void insideThePeriodTheDaysLeftShowAndTheLinkOpensOutside() {
        MainActivity activity = start();
        TextView poweredBy = activity.findViewById(Ids.powered_by_text);
        // The count is taken under the harness's default clock; the next test places the end of
        // the period 30 * DAY after creation.
        assertEquals("29 days left", poweredBy.getText().toString());

        poweredBy.performClick();
        Intent opened = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(Strings.powered_by_link), opened.getDataString());
    }

    @Test
    public void pastThePeriodDisableActivityOpensAndMainActivityFinishes() {
        // One unit past createTime + 30 * DAY is just beyond the period's end. Only create() is
        // run, because the activity is expected to finish there.
        setClock(createTime() + 30 * DAY + 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(activity.isFinishing());

        Intent next = nextStarted(activity);
        assertEquals(DisableActivity.class.getName(), next.getComponent().getClassName());
        DisableActivity disabled = Robolectric.buildActivity(DisableActivity.class, next).setup().get();
        // The message is read as the first child of android.R.id.content, so DisableActivity's
        // content is expected to be a view group whose first child is a TextView.
        View content = disabled.findViewById(android.R.id.content);
        assertEquals(disabled.getString(Strings.period_ended),
                ((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString());
    }

    @Test
    public void noPeriodHidesTheText() {
        // A year after creation would be long past a 30-day period, so seeing HOME load shows that
        // -1 turns the period check off.
        setClock(createTime() + 365 * DAY);
        MainActivity activity = startWith("period_days", "-1");
        assertEquals(View.GONE, activity.findViewById(Ids.powered_by_text).getVisibility());
        assertEquals(HOME, loaded(activity));
    }
}
