/*
 * Copies each view id from R.id into a constant of the same name. The tests look views up by
 * several of these through findViewById, such as splash_layout, splash_video, circle_msw_progress
 * and msw_progress.
 */
package mellelix.ir.smartwebview;

// The app's id resources, as its code reads them
final class Ids {
    static final int circle_msw_progress = R.id.circle_msw_progress;
    static final int menu_buttons = R.id.menu_buttons;
    static final int msw_progress = R.id.msw_progress;
    static final int msw_view = R.id.msw_view;
    static final int powered_by_text = R.id.powered_by_text;
    static final int splash_layout = R.id.splash_layout;
    static final int splash_text = R.id.splash_text;
    static final int splash_video = R.id.splash_video;
    static final int swipe_layout = R.id.swipe_layout;
}
