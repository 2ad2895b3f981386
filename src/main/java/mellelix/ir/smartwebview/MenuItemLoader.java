/*
 * Builds the floating menu's items from four parallel string-array resources and shares the app's
 * installed APK with other apps. loadItems pairs up the arrays index by index into MenuItemData
 * objects. shareApk copies the installed package file into the cache directory, exposes the copy
 * through the app's FileProvider and opens a share chooser. If that fails, it logs the error and
 * shows a toast instead of throwing.
 */
package mellelix.ir.smartwebview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MenuItemLoader {
    private static final String TAG = MenuItemLoader.class.getSimpleName();

    //--- The floating menu's items: one per index of the arrays menu_titles, menu_icons, menu_actions, menu_values ---
    public static ArrayList<MenuItemData> loadItems(Context context) {
        Resources res = context.getResources();
        String[] titles = res.getStringArray(Arrays.menu_titles);
        String[] icons = res.getStringArray(Arrays.menu_icons);
        String[] actions = res.getStringArray(Arrays.menu_actions);
        String[] values = res.getStringArray(Arrays.menu_values);

        ArrayList<MenuItemData> items = new ArrayList<>();
        // Uses the shortest array's length, so any extra entries in a longer array are dropped;
        // for example, 5 titles with 4 values give 4 items.
        int count = Math.min(Math.min(titles.length, icons.length), Math.min(actions.length, values.length));
        for (int i = 0; i < count; i++) {
            items.add(new MenuItemData(titles[i], icons[i], actions[i], values[i]));
        }
        return items;
    }

    //--- Share the app's own APK through the FileProvider ---
    public static void shareApk(Context context) {
        try {
            // The copy is written to the cache directory under the package name and is overwritten
            // on each share. The FileProvider must expose that folder for getUriForFile to
            // succeed.
            File apk = new File(context.getCacheDir(), context.getPackageName() + ".apk");
            try (InputStream in = new FileInputStream(context.getApplicationInfo().sourceDir);
                 OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int read;
                // Copies the file in blocks of 8192 bytes until read reports the end of the
                // stream; try-with-resources closes both streams even if a write fails.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // The authority is the package name plus .provider and must match the provider
            // declared for the app. A mismatch, or a folder the provider does not expose, makes
            // getUriForFile throw IllegalArgumentException, which the catch below handles.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/vnd.android.package-archive");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the app chosen to receive the file read the content URI without holding any
            // permission of its own.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(share, context.getString(Strings.share_title)));
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Sharing the APK failed", e);
            Toast.makeText(context, context.getString(Strings.share_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
