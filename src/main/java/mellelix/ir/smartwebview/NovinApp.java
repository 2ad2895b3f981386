package mellelix.ir.smartwebview;

import android.app.Application;

// The application class named in the manifest
public class NovinApp extends Application {

    //--- 0 before the application has started, 1 after ---
    private static int appStatus = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static and set only here, so it returns to 0 only in a new process.
        appStatus = 1;
    }

    public static int getAppStatus() {
        return appStatus;
    }
}
