package mellelix.ir.smartwebview;

// The app's array resources, as its code reads them
final class Arrays {
    /**
     * The four menu arrays are read by index, so their entries must stay aligned.
     */
    static final int menu_titles = R.array.menu_titles;
    static final int menu_icons = R.array.menu_icons;
    static final int menu_actions = R.array.menu_actions;
    static final int menu_values = R.array.menu_values;
}
