/*
 * Checks MainActivity's location and notification features. Web geolocation prompts are answered
 * according to the location permission. A known GPS position is written as lat and long cookies
 * and sent by the offloc: link. A notification channel is created, and the Firebase token is set
 * as the FCM_TOKEN cookie and sent by the fcm: link. answerPermissionRequest plays the user's
 * reply by feeding the activity the result of the permission dialog it started.
 */
package mellelix.ir.smartwebview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

public class LocationNotificationTest extends AppHarness {
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    // The user answers the permission request that Android shows
    static void answerPermissionRequest(MainActivity activity, int answer) {
        // Robolectric shows a permission request as an activity started for result, so answering
        // it means returning that result with the permission names and one grant code.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{answer}));
    }

    @Test
    public void locationPromptsFollowThePermission() {
        MainActivity activity = start();
        // Declines the permission request made while the activity started, so the prompts below
        // begin without permission.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);

        chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 asks for fine location only.
        assertEquals(1, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // The denial makes the page's callback receive false.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
        // Granting through the dialog makes the second prompt's callback receive true.
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);

        // With the permission granted app-wide, the third prompt is allowed as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        chrome.onGeolocationPermissionsShowPrompt(HOME, callback);
        assertEquals(List.of(false, true, true), answers);
    }

    @Test
    public void aKnownPositionIsSetAsCookiesAndSentByOffloc() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(51.4);
        // GPS is enabled and holds a cached fix, so LocationTracker takes it from the first
        // provider it tries.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        MainActivity activity = start();
        String cookies = CookieManager.getInstance().getCookie(HOME);
        // The coordinates become lat and long cookies for the home page while the activity starts.
        assertTrue(cookies, cookies.contains("lat=35.7") && cookies.contains("long=51.4"));

        client(activity).shouldOverrideUrlLoading(activity.webView, "offloc:");
        // offloc: loads the home page with the coordinates added as loc=latitude,longitude.
        assertEquals(HOME + "?loc=35.7,51.4", loaded(activity));
    }

    @Test
    public void notificationsGetAChannelAndTheTokenAsCookieAndFcmLink() {
        MainActivity activity = start();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel(MainActivity.channelId));
        // Request code 4 is the notification permission request made at start-up, which is
        // answered at the end of this test.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Runs the queued main-looper work, so the token task's result is handled before the
        // cookie is read.
        idle(0);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The token returned by the messaging library is stored as the FCM_TOKEN cookie, and fcm:
        // sends the same value as the fcm parameter.
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("FCM_TOKEN=" + token));
        client(activity).shouldOverrideUrlLoading(activity.webView, "fcm:");
        assertEquals(HOME + "?fcm=" + token, loaded(activity));

        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        // Denying the notification permission shows the notification_permission_denied message.
        assertEquals(activity.getString(Strings.notification_permission_denied), toast());
    }
}
