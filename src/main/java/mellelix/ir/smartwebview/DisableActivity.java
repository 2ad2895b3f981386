/*
 * Replaces the whole screen with one centred text view holding the period-ended message. The view
 * is built in code, so this activity needs no layout resource.
 */
package mellelix.ir.smartwebview;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

// Shown instead of MainActivity once the trial period is over
public class DisableActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(Strings.period_ended);
        setContentView(message);
    }
}
