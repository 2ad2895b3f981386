/*
 * Holds one floating-menu entry, built by MenuItemLoader from four parallel string arrays. All
 * four fields are final and set only in the constructor, and the getters return them unchanged.
 */
package mellelix.ir.smartwebview;

// One item of the floating menu
public class MenuItemData {
    private final String title;
    private final String icon;
    private final String action;
    private final String value;

    public MenuItemData(String title, String icon, String action, String value) {
        this.title = title;
        this.icon = icon;
        this.action = action;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}
