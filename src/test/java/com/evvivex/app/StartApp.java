/*
 * Runs the app to be watched rather than checked: it sets up the resolved activity with the chosen
 * intent, drains the main looper and reports only what is showing afterwards. main wraps the same
 * run in JUnit so it can be started from a command line.
 */
package com.evvivex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does, from the manifest's launcher activity (or the activity that takes
 * the deep link given as -Dlink=...), lets its main looper run and prints what the screen holds.
 * README's "Start" runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        // An empty default keeps the launcher intent.
        String link = System.getProperty("link", "");
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
            // setClassName makes the intent explicit, so Class.forName below has a component name
            // to load.
            intent.setClassName(context, packageManager.resolveActivity(intent, 0).activityInfo.name);
        }
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
        // setup only runs the lifecycle. Idling then runs work the activity posted, such as its
        // first load, before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        if (activity.errorOverlay.getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + activity.errorTitleView.getText() + " - " + activity.errorMessageView.getText());
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        }
    }

    public static void main(String[] args) {
        // The exit status reports whether the run passed, for scripts that call main.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }
}
