/*
 * Copies each icon id from R.drawable into a constant of the same name. The fields hold integer
 * resource ids, which still have to be resolved through a Context or Resources to get an image.
 */
package mellelix.ir.smartwebview;

// The app's drawable resources, as its code reads them
final class Drawables {
    static final int ic_contact_mail = R.drawable.ic_contact_mail;
    static final int ic_contact_phone = R.drawable.ic_contact_phone;
    static final int ic_exit = R.drawable.ic_exit;
    static final int ic_favorite = R.drawable.ic_favorite;
    static final int ic_home = R.drawable.ic_home;
    static final int ic_person = R.drawable.ic_person;
    static final int ic_share = R.drawable.ic_share;
    static final int ic_shopping = R.drawable.ic_shopping;
}
