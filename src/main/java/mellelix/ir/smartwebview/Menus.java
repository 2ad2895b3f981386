package mellelix.ir.smartwebview;

// The app's menu resources, as its code reads them
final class Menus {
    /**
     * Mirrors R.menu.main_menu; a renamed menu file must be renamed here too.
     */
    static final int main_menu = R.menu.main_menu;
}
