package mellelix.ir.smartwebview;

import android.content.Context;

import com.getbase.floatingactionbutton.FloatingActionButton;

// A button of the floating menu
public class MenuButton extends FloatingActionButton {

    /**
     * Adds nothing to FloatingActionButton; it is created in code with a context only.
     */
    public MenuButton(Context context) {
        super(context);
    }
}
