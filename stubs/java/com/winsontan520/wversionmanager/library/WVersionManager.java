/*
 * Stand-in for the WVersionManager library, which no registry here serves: fetches a version file,
 * and when it names a newer version code than the app's, shows a dialog; closing it puts the next
 * check off by the reminder time.
 */
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WVersionManager {
    private static final String PREFS = "WVersionManager", REMINDER = "ReminderTime";
    private final Activity activity;
    private String versionContentUrl, title;
    private int reminderMinutes;

    public WVersionManager(Activity activity) {
        this.activity = activity;
    }

    public void setVersionContentUrl(String url) { versionContentUrl = url; }

    public void setTitle(String title) { this.title = title; }

    public void setReminderTimer(int minutes) { reminderMinutes = minutes; }

    public void checkVersion() {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        if (prefs.getLong(REMINDER, 0) > System.currentTimeMillis()) return;
        Thread fetch = new Thread(new Runnable() {
            public void run() {
                try (InputStream in = new URL(versionContentUrl).openStream()) {
                    // Takes the first run of digits in the file as the version code, where the
                    // library reads a JSON file and its version_code field.
                    Matcher m = Pattern.compile("\\d+").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    if (!m.find()) return;
                    final int newest = Integer.parseInt(m.group());
                    final int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                    if (newest > current) activity.runOnUiThread(new Runnable() {
                        public void run() { showUpdate(prefs, newest); }
                    });
                } catch (Exception e) {
                    // no version file: nothing to show
                }
            }
        });
        fetch.setDaemon(true);
        fetch.start();
    }

    private void showUpdate(final SharedPreferences prefs, int newest) {
        // Only an OK button is shown, and closing the dialog in any way sets the reminder; the
        // library's dialog offers update, remind-later and ignore choices, and only remind-later
        // puts the next check off.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage("Version code " + newest + " is available.")
                .setPositiveButton("OK", null)
                .setOnDismissListener(d -> prefs.edit()
                        .putLong(REMINDER, System.currentTimeMillis() + reminderMinutes * 60000L).apply())
                .show();
    }
}
