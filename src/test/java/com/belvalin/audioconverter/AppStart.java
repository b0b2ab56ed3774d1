/*
 * Starts the app under Robolectric the way the launcher or another app's share would, and lets the
 * main looper settle. It then prints the title, the list rows or the empty text, the menu titles,
 * any toast, and the format dialog's spinners and buttons. With a share, the looper is polled
 * until a dialog or toast appears, because the answer to the shared file can come later than the
 * first idle.
 */
package com.belvalin.audioconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvalin.ffmpeg.FormatCodecs;
import com.belvalin.model.MediaFile;
import com.belvalin.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The app's start. Robolectric, its Android host here, runs only under JUnit, so this one JUnit
 * class launches the app as Android's launcher does and prints what the main screen shows. With
 * -Dshare=PATH it first hands that file over as another app's share does (ACTION_SEND with
 * EXTRA_STREAM) and prints the format dialog that opens for it.
 * Run: mvn -q test -Dtest=AppStart [-Dshare=PATH]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String share = System.getProperty("share");
        if (share != null) {
            File file = new File(share).getAbsoluteFile();
            boolean video = Arrays.asList(FormatCodecs.videoFormats).contains(FileUtils.getExtension(share).toLowerCase());
            intent = new Intent(Intent.ACTION_SEND).setType(video ? "video/*" : "audio/*")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // resolveActivity finds the app's activity that accepts this send, and naming it lets
            // the next step build that activity directly. If nothing accepts the type, the null
            // result throws here.
            intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        }
        // The class comes from the intent's component, so this builds either the launcher activity
        // or the share target. setup runs it through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Without a share the body never runs. With one, it stops at the first dialog or toast, or
        // after 600 rounds of 50 ms, about 30 seconds.
        for (int i = 0; share != null && i < 600 && ShadowAlertDialog.getLatestAlertDialog() == null
                && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle runs work posted after the loop ended, or all pending work when there was
        // no share.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getTitle());
        Adapter rows = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            MediaFile row = (MediaFile) rows.getItem(i);
            System.out.println("  " + row.fileName + " -> " + row.outputExtension + "  " + row.progress + "%");
        }
        // The empty view's text is printed only when the list has no rows.
        if (rows.getCount() == 0) {
            System.out.println("  " + ((TextView) activity.findViewById(R.id.empty_view)).getText());
        }
        System.out.println("Menu:");
        // This is the menu the activity built for its options.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("  " + menu.getItem(i).getTitle());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            printSpinner("Format", (Spinner) dialog.findViewById(R.id.format));
            printSpinner("Bitrate", (Spinner) dialog.findViewById(R.id.bitrate));
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }

    /**
     * Prints one line with every entry and wraps the selected one in parentheses. For entries a
     * and b with b selected, the line is "  Bitrate:  a (b)".
     */
    private static void printSpinner(String label, Spinner spinner) {
        StringBuilder entries = new StringBuilder("  " + label + ":");
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.append(i == spinner.getSelectedItemPosition() ? " (" : "  ").append(spinner.getItemAtPosition(i))
                    .append(i == spinner.getSelectedItemPosition() ? ")" : "");
        }
        System.out.println(entries);
    }
}
