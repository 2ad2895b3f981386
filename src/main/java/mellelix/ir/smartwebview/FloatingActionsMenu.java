package mellelix.ir.smartwebview;

import android.content.Context;
import android.util.AttributeSet;

// The floating menu (menu_buttons) as MainActivity calls it
public class FloatingActionsMenu extends com.getbase.floatingactionbutton.FloatingActionsMenu {

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //--- Add a button ---
    public void l(MenuButton button) {
        addButton(button);
    }

    //--- Close the menu ---
    public void n() {
        collapse();
    }

    //--- Whether the menu is open ---
    public boolean v() {
        return isExpanded();
    }
}
