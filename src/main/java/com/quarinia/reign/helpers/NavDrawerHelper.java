/*
 * Builds the app's navigation drawer for an activity: an account header showing the current user,
 * and a list of items whose identifiers are the SELECTION_ constants. A click is routed by
 * identifier to an activity intent, a browser intent, a logout confirmation or a debug-data
 * export. The export copies the app database, a logcat dump and a stored preferences string into a
 * folder on external storage. It then zips them with ZipHelper, deletes the loose copies and opens
 * an email chooser with the zip attached. Activity intents skip the activity already on screen, so
 * choosing the current screen starts nothing.
 */
package com.quarinia.reign.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.quarinia.reign.FeedbackActivity;
import com.quarinia.reign.JaybirdApplication;
import com.quarinia.reign.R;
import com.quarinia.reign.activity.achievements.AchievementsActivity;
import com.quarinia.reign.activity.dashboard.DashboardActivity;
import com.quarinia.reign.activity.heartrate.HeartRateActivity;
import com.quarinia.reign.activity.history.HistoryActivity;
import com.quarinia.reign.activity.settings.SettingsActivity;
import com.quarinia.reign.activity.user.LogoutActivity;
import com.quarinia.reign.api.objects.User;
import com.mikepenz.iconics.typeface.FontAwesome;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class NavDrawerHelper {

    /**
     * Each value serves both as a drawer item's identifier and as a case in the click switch.
     * makeDrawerItems adds items for eight of these values, leaving out heart rate and logs.
     */
    public static final int SELECTION_DASHBOARD = 0;
    public static final int SELECTION_HISTORY = 1;
    public static final int SELECTION_ACHIEVEMENTS = 2;
    public static final int SELECTION_HEARTRATE = 3;
    public static final int SELECTION_SETTINGS = 5;
    public static final int SELECTION_SUPPORT = 6;
    public static final int SELECTION_SHOP = 7;
    public static final int SELECTION_LOGOUT = 8;
    public static final int SELECTION_FEEDBACK = 9;
    public static final int SELECTION_LOGS = 10;

    private static final String TAG = NavDrawerHelper.class.getSimpleName();

    /**
     * A color resource id passed to the selected-icon and selected-text color calls of every item
     * except the divider.
     */
    private static final int TEXT_AND_ICON_COLOR = R.color.primary_600;
    /**
     * Folder under the external storage root where sendLogs writes its copies and the zip.
     */
    private static final String DEBUG_DATA_DIR = "Jaybird_Data";

    /**
     * Opened with ACTION_VIEW when the support or shop item is clicked; the current-screen check
     * does not apply to them.
     */
    private static final String SUPPORT_URL = "http://support.example/";
    private static final String STORE_URL = "http://www.store.example/shop/";

    /**
     * Passes -1, which is not the identifier of any item, as the selection that is applied to the
     * drawer after it is built.
     */
    public static Drawer make(final Activity activity, Toolbar toolbar) {
        return make(activity, toolbar, -1);
    }

    /**
     * Requires a current user: getCurrentUser's result is dereferenced for the header with no null
     * check.
     */
    public static Drawer make(final Activity activity, Toolbar toolbar, int selection) {
        Drawer result = null;

        // Get the current user
        final User currentUser = JaybirdApplication.getCurrentUser();

        // Create the AccountHeader
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(activity)
                .withHeaderBackground(R.drawable.runners_nav_drawer)
                .addProfiles(new ProfileDrawerItem()
                        .withName(currentUser.getFirstName() + " " + currentUser.getLastName())
                        .withEmail(currentUser.getEmail())
                        .withIcon(activity.getResources().getDrawable(R.drawable.ic_launcher_white)))
                .withSelectionListEnabledForSingleProfile(false)
                .build();

        // Create the Drawer
        result = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(toolbar)
                .withActionBarDrawerToggle(true)
                .withAccountHeader(headerResult)
                .withTranslucentStatusBar(true)
                .addDrawerItems(makeDrawerItems(activity))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // A null item is ignored. Otherwise the identifier picks the action, and
                        // an identifier that matches no case leaves i null.
                        if (drawerItem != null) {
                            // Stays null for logout and logs, which act on their own without
                            // starting an activity here. It is also null when generateIntent
                            // returns null because the target is the activity already showing.
                            Intent i = null;
                            switch (drawerItem.getIdentifier()) {
                                case SELECTION_DASHBOARD:
                                    i = generateIntent(activity, DashboardActivity.class);
                                    break;
                                case SELECTION_HISTORY:
                                    i = generateIntent(activity, HistoryActivity.class);
                                    break;
                                case SELECTION_ACHIEVEMENTS:
                                    i = generateIntent(activity, AchievementsActivity.class);
                                    break;
                                case SELECTION_HEARTRATE:
                                    i = generateIntent(activity, HeartRateActivity.class);
                                    break;
                                case SELECTION_SETTINGS:
                                    i = generateIntent(activity, SettingsActivity.class);
                                    break;
                                case SELECTION_SUPPORT:
                                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(SUPPORT_URL));
                                    break;
                                case SELECTION_SHOP:
                                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL));
                                    break;
                                case SELECTION_LOGOUT:
                                    NavDrawerHelper.confirmLogout(activity);
                                    break;
                                case SELECTION_FEEDBACK:
                                    i = generateIntent(activity, FeedbackActivity.class);
                                    break;
                                case SELECTION_LOGS:
                                    NavDrawerHelper.checkPermissionsThenSendLogs(activity);
                                    break;
                            }
                            if (i != null) {
                                activity.startActivity(i);
                            }
                        }
                        // The click event is not consumed
                        return false;
                    }
                }).build();

        // Set the selection from parameter
        result.setSelectionByIdentifier(selection);

        return result;
    }

    /**
     * The dialog cannot be cancelled, so the back button does not close it and only the two
     * buttons do. OK dismisses the dialog and starts LogoutActivity; Cancel only dismisses it.
     */
    private static void confirmLogout(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.logout_message)
                .setTitle(R.string.logout_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        Intent intent = generateIntent(activity, LogoutActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // On cancel we dismiss the dialog
                        dialogInterface.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Exports only when checkExternalStoragePermission returns true. Otherwise a long toast asks
     * the user to enable permissions and try again, and nothing is written.
     */
    private static void checkPermissionsThenSendLogs(Activity activity) {
        PermissionRequestor permChecker = new PermissionRequestor(activity);
        if (permChecker.checkExternalStoragePermission()) {
            sendLogs(activity);
        } else {
            Toast.makeText(activity, "Enable permissions then send logs again.", Toast.LENGTH_LONG).show();
        }
    }

    private static void sendLogs(Activity activity) {
        // Computed once, so every file name, the zip name and the email subject share the same
        // stamp.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYYMMdd_HHmmss");
        String currentDateTime = fmt.print(DateTime.now());

        Log.d(TAG, "Sending Logs");

        // Files to include in the zip
        List<File> files = new ArrayList<>();

        // Created with any missing parent folders before the first file is written into it.
        File dir = new File(Environment.getExternalStorageDirectory(), DEBUG_DATA_DIR);
        if(!dir.exists()){
            dir.mkdirs();
        }

        // Backup the databases
        File currentDB = activity.getApplicationContext().getDatabasePath("reign.db");
        // The database is copied only if it exists. The copy joins the zip list only after
        // copyFile returns, and both streams are closed in finally whether or not the copy
        // succeeded.
        File dbFile = new File(dir, "Reign_DB_" + currentDateTime + ".db");
        if (currentDB.exists()) {
            FileInputStream dbIn = null;
            FileOutputStream dbOut = null;
            try {
                dbIn = new FileInputStream(currentDB);
                dbOut = new FileOutputStream(dbFile);
                FileHelper.copyFile(dbIn, dbOut);
                files.add(dbFile);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeQuietly(dbIn);
                closeQuietly(dbOut);
            }
        }

        // Backup the logcat output
        File logFile = new File(dir, "Reign_logcat_" + currentDateTime + ".txt");
        try {
            // exec starts logcat dumping the current log to logFile; it exits when done and is
            // awaited before the file is listed.
            Process logcat = Runtime.getRuntime().exec("logcat -d -v time -f " + logFile.getAbsolutePath());
            logcat.waitFor();
            files.add(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared, so the caller's
            // thread can still see it. In this case the logcat file is not added to the zip list.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        // Backup the TorteVan DB
        File raDBFile = new File(dir, "TorteVan_" + currentDateTime + ".txt");
        // Writes the string stored under ra_user_db in the ra_user_db_settings preferences, or the
        // text "No backup file" when that key is absent.
        FileOutputStream fos;
        try {
            SharedPreferences prefs = activity.getApplicationContext()
                    .getSharedPreferences("ra_user_db_settings", Context.MODE_PRIVATE);
            String dbContent = prefs.getString("ra_user_db", "No backup file");
            fos = new FileOutputStream(raDBFile);
            try {
                // The file is listed only if the write succeeds; the inner finally closes the
                // stream even when the write throws.
                fos.write(dbContent.getBytes());
                files.add(raDBFile);
            } finally {
                fos.close();
            }
        } catch(Exception ex) {
            // Any failure in opening, writing or closing this file is printed, and the export goes
            // on without stopping.
            ex.printStackTrace();
        }

        // Zip
        String zipName = "Debug_Data_" + currentDateTime + ".zip";
        // A File's string form is its path, so this yields the folder path, a slash and the zip
        // name.
        String zipPath = dir + "/" + zipName;
        // A zip failure is logged and stops here, before the cleanup and the email below.
        try {
            ZipHelper zip = new ZipHelper();
            // Only the files that made it into the list are zipped; a step that failed earlier
            // just leaves its file out.
            zip.zip(zipPath, files);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // Clean up unzipped files
        for (File f : files) {
            f.delete();
        }

        // Send the email
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        // Attaches the zip by a file Uri that points into the external storage folder.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipPath)));
        String[] devEmails = {"developer1@mail.example", "developer2@mail.example", "developer3@mail.example"};
        // EXTRA_EMAIL takes a String array; these addresses are filled in as recipients in
        // whichever app the user picks from the chooser.
        emailIntent.putExtra(Intent.EXTRA_EMAIL, devEmails);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reign Android Logs - " + currentDateTime);
        activity.startActivity(Intent.createChooser(emailIntent, "Send logs by email..."));
    }

    /**
     * Prints and swallows a close failure, so closing one stream in a finally block cannot skip
     * the close that follows it.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Compares simple class names. It returns null when the target's name equals the current
     * activity's name, so choosing the current screen starts nothing.
     */
    private static Intent generateIntent(Activity currentActivity, Class<?> next) {
        if (!currentActivity.getClass().getSimpleName().equals(next.getSimpleName())) {
            return new Intent(currentActivity, next);
        }
        return null;
    }

    /**
     * The order here is the drawer's order: three primary items, a divider, four secondary items,
     * then logout. The logout name is a literal string, while the other items' names come from
     * string resources.
     */
    private static IDrawerItem[] makeDrawerItems(Activity activity) {
        ArrayList<IDrawerItem> iDrawerItems = new ArrayList<>();

        // Main Navigation
        iDrawerItems.add(
                new PrimaryDrawerItem()
                        .withName(activity.getString(R.string.dashboard))
                        .withIcon(FontAwesome.Icon.faw_home)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_DASHBOARD)
        );
        iDrawerItems.add(
                new PrimaryDrawerItem()
                        .withName(activity.getString(R.string.history))
                        .withIcon(FontAwesome.Icon.faw_bar_chart)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_HISTORY)
        );
        iDrawerItems.add(
                new PrimaryDrawerItem()
                        .withName(activity.getString(R.string.achievements))
                        .withIcon(FontAwesome.Icon.faw_trophy)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_ACHIEVEMENTS)
        );

        // Divider
        iDrawerItems.add(new DividerDrawerItem());

        // Secondary Navigation
        iDrawerItems.add(
                new SecondaryDrawerItem()
                        .withName(activity.getString(R.string.settings))
                        .withIcon(FontAwesome.Icon.faw_cog)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_SETTINGS)
        );
        iDrawerItems.add(
                new SecondaryDrawerItem()
                        .withName(activity.getString(R.string.nav_drawer_feedback))
                        .withIcon(FontAwesome.Icon.faw_envelope)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_FEEDBACK)
        );
        iDrawerItems.add(
                new SecondaryDrawerItem()
                        .withName(activity.getString(R.string.support))
                        .withIcon(FontAwesome.Icon.faw_question)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_SUPPORT)
        );
        iDrawerItems.add(
                new SecondaryDrawerItem()
                        .withName(activity.getString(R.string.shop_jaybird))
                        .withIcon(FontAwesome.Icon.faw_shopping_cart)
                        .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                        .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
                        .withIdentifier(SELECTION_SHOP)
        );

        // Logout item
        iDrawerItems.add(new SecondaryDrawerItem()
                .withName("Logout")
                .withIdentifier(SELECTION_LOGOUT)
                .withIcon(FontAwesome.Icon.faw_sign_out)
                .withSelectedIconColorRes(TEXT_AND_ICON_COLOR)
                .withSelectedTextColorRes(TEXT_AND_ICON_COLOR)
        );

        // toArray fills this pre-sized array and returns it, which gives the array form that
        // addDrawerItems receives.
        IDrawerItem[] array = new IDrawerItem[iDrawerItems.size()];
        return iDrawerItems.toArray(array);
    }
}
