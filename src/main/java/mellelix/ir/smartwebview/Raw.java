package mellelix.ir.smartwebview;

// The app's raw resources, as its code reads them
final class Raw {
    /**
     * Played by splash type 3 through an android.resource URI built from this id.
     */
    static final int splash_video = R.raw.splash_video;
}
