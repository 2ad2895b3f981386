package mellelix.ir.smartwebview;

// The app's color resources, as its code reads them
final class Colors {
    /**
     * The status bar is color_black while the splash shows and MSWColor after it.
     */
    static final int MSWColor = R.color.MSWColor;
    static final int color_black = R.color.color_black;
    static final int menu_button_normal = R.color.menu_button_normal;
    static final int menu_button_pressed = R.color.menu_button_pressed;
}
