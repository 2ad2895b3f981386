package mellelix.ir.smartwebview;

// The app's layout resources, as its code reads them
final class Layouts {
    /**
     * Each field mirrors one R.layout entry; a renamed layout file must be renamed here too.
     */
    static final int activity_main = R.layout.activity_main;
    static final int splash_one = R.layout.splash_one;
    static final int splash_two = R.layout.splash_two;
    static final int splash_video = R.layout.splash_video;
}
