/*
 * Runs the scheduled background sync and the sharing screen against a Drive server object that
 * each test starts afresh and reaches through the drive.rootUrl system property. A sync test seeds
 * local data through MyDataSource and remote files through putFile, then fires the alarm that
 * AlarmReceiver schedules. It then polls with waitUntil until the sync, which runs in the
 * background, has left its effect on the server, the local image folder or the notification
 * manager. The server's listing counters and hold/release let tests count and pause the sync's
 * requests. The sharing test reads and changes the sync file's permissions through
 * SharingActivity, which restarts itself after each change.
 */
package de.torteria.adfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import drive.DriveStandIn;

/** A28 (scheduled Drive sync) and A29 (sharing screen) against the Drive stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private static final String ME = "me@gmail.com";
    private static final String FRIEND = "friend@gmail.com";

    /**
     * A new server per test, stopped in tearDown, so files and counters never carry over between
     * tests.
     */
    private DriveStandIn drive;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        drive = new DriveStandIn();
        drive.start(0);
        // The property is set before any sync builds its client, and tearDown clears it so no
        // later test keeps this URL.
        System.setProperty("drive.rootUrl", drive.rootUrl());
        ctx = RuntimeEnvironment.getApplication();
        // The account is added to the shadow AccountManager under the "com.google" type and also
        // saved as pref_google_account, so sync and sharing both use it.
        shadowOf(AccountManager.get(ctx)).addAccount(new android.accounts.Account(ME, "com.google"));
        PrefHelper.writePref("pref_google_account", ME, ctx);
    }

    @After
    public void tearDown() {
        drive.stop();
        System.clearProperty("drive.rootUrl");
    }

    /** A28: the alarm merges the other device's BBSync.bin, uploads the merge, syncs photos and notifies. */
    @Test
    public void alarmMergesUploadsSyncsPhotosAndNotifies() throws Exception {
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        // "Train ticket" goes into a sync file and the database is then emptied, so it exists only
        // in the remote BBSync.bin while "Local lunch" exists only on the device.
        addEntry(ds, "Travel", "Train ticket", 30);
        byte[] otherDevice = syncFileOf(ds);
        ds.deleteEverything();
        addEntry(ds, "Food", "Local lunch", 10);
        ds.close();
        // putFile returns the new file's id; a null last argument puts the file at the root, while
        // remote.jpg goes inside the BBImages folder whose id is passed.
        String syncId = drive.putFile(ME, "BBSync.bin", otherDevice, null);
        String folder = drive.putFile(ME, "BBImages", null, null);
        drive.putFile(ME, "remote.jpg", new byte[] {1, 2, 3}, folder);
        // local.jpg exists only on the device and remote.jpg only on the server, so the photo sync
        // has to move one file each way.
        FileOutputStream out = new FileOutputStream(new File(MainActivity.getLocalImagePath(), "local.jpg"));
        out.write(new byte[] {4, 5, 6, 7});
        out.close();
        // Photos are synced only with the sync_images preference on and Wi-Fi connected, so both
        // are set before the alarm fires.
        syncImagesOnWifi();

        alarm().send();
        final File downloaded = new File(MainActivity.getLocalImagePath(), "remote.jpg");
        // Polls until remote.jpg has arrived with its three bytes; the assertions below then check
        // the sync's other effects.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloaded.length() == 3;
            }
        });

        ds.open();
        List<String> names = new ArrayList<String>();
        for (Entry e : ds.getAllEntries()) names.add(e.getName());
        ds.close();
        assertTrue(names.toString(), names.contains("Train ticket") && names.contains("Local lunch"));
        // ISO-8859-1 maps each byte to one char, so the binary file decodes without errors and
        // plain-text names can be searched in it.
        String uploaded = new String(drive.getFile(syncId).content, "ISO-8859-1");
        assertTrue(uploaded.contains("Train ticket") && uploaded.contains("Local lunch"));
        // The uploaded local.jpg lies in the existing BBImages folder rather than in a new one.
        assertEquals(folder, drive.findFiles("local.jpg").get(0).parents.get(0));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(downloaded.toPath()));
        List<Notification> posted = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, posted.size());
        CharSequence[] lines = posted.get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // The month line sums both expenses: -30 - 10 = -40, formatted with the app's currency
        // format.
        assertEquals("Month: " + Util.getCurrencyFormat(ctx).format(-40.0), lines[0].toString());
    }

    /** A28: an entry made on this device after a sync is in Drive's file after the next run (Drive pages its lists). */
    @Test
    public void entryMadeAfterASyncIsUploadedByTheNextRun() throws Exception {
        // Set before the first sync runs, so both syncs in this test meet it.
        drive.emptyPagesFirst = 1;
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        addEntry(ds, "Travel", "Train ticket", 30);
        String syncId = drive.putFile(ME, "BBSync.bin", syncFileOf(ds), null);
        ds.deleteEverything();
        ds.close();
        // After deleteEverything, data("Food") restores the default accounts and persons and a
        // Food category so that the entry screen can save; it is closed at once.
        CategoryScreensTest.data("Food").close();
        PendingIntent alarm = alarm();
        alarm.send();
        final ShadowNotificationManager notes = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        waitUntil(() -> notes.size() == 1); // the first sync merged "Train ticket"

        // The entry is saved through the entry screen after the first sync, then the same alarm
        // intent is sent again and the test polls until the server's BBSync.bin holds it.
        EntryActivity a = EntryActivityTest.open(EntryActivityTest.fromFabMenu(R.id.fab_new_entry));
        ((EditText) a.findViewById(R.id.editTextName)).setText("Late snack");
        EntryActivityTest.setValue(a, "5");
        shadowOf(a).clickMenuItem(R.id.menu_save);
        alarm.send();
        waitUntil(() -> new String(drive.getFile(syncId).content, "ISO-8859-1").contains("Late snack"));
    }

    /** A28: a first device with an empty Drive puts BBSync.bin there holding its entries; Sharing then finds it. */
    @Test
    public void firstDeviceCreatesSyncFileThatSharingFinds() throws Exception {
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        addEntry(ds, "Food", "Local lunch", 10);
        ds.close();
        // No BBSync.bin exists on the server before this alarm, so the file found afterwards was
        // created by the sync.
        alarm().send();
        waitUntil(() -> drive.findFiles("BBSync.bin").size() == 1);
        assertTrue(new String(drive.findFiles("BBSync.bin").get(0).content, "ISO-8859-1").contains("Local lunch"));
        waitForText(sharing(), R.id.textViewEmail, ME);
    }

    /** A28: alarms that come while a sync runs, also while it syncs the photos, start no other sync. */
    @Test
    public void alarmsDuringASyncStartNoOther() throws Exception {
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        // The sync file of an empty database, so the merge has nothing to add.
        drive.putFile(ME, "BBSync.bin", syncFileOf(ds), null);
        ds.close();
        FileOutputStream out = new FileOutputStream(new File(MainActivity.getLocalImagePath(), "local.jpg"));
        out.write(new byte[] {4});
        out.close();
        syncImagesOnWifi();
        // The server holds requests at BBImages; listings("BBImages") reaching 1 shows the first
        // sync has got to the photo folder and is held there.
        drive.hold("BBImages");
        PendingIntent alarm = alarm();
        alarm.send();
        waitUntil(() -> drive.listings("BBImages") == 1);
        // Two more alarms fire while the first sync is held, and the 500 ms sleep gives any second
        // sync time to reach the server before release.
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        drive.release();
        // local.jpg listed once shows the held sync has finished its photo upload.
        waitUntil(() -> drive.listings("local.jpg") == 1);
        // the sync's own two: the merge and the photo folder's sharing
        assertEquals(2, drive.listings("BBSync.bin"));
    }

    /** A28: a BBSync.bin that can't be read is left as it is, and a sync file that can't be written says so. */
    @Test
    public void unreadableSyncFileIsLeftAsItIs() throws Exception {
        MyDataSource ds = new MyDataSource(ctx);
        ds.open();
        addEntry(ds, "Travel", "Train ticket", 30);
        byte[] other = syncFileOf(ds);
        // broken keeps the first half of the bytes, e.g. 1000 bytes become 500.
        byte[] broken = Arrays.copyOf(other, other.length / 2);
        String syncId = drive.putFile(ME, "BBSync.bin", broken, null);
        try {
            // The "missing" directory is never created, so writeFile must throw IOException;
            // fail() catches the case where it returns.
            ds.writeFile(new File(ctx.getFilesDir(), "missing/BBSync.bin").getPath(), ctx, new DateHelper(ctx), false);
            fail();
        } catch (IOException expected) {
        }
        ds.close();
        PendingIntent alarm = alarm();
        // a second sync starts once the first has ended
        waitUntil(() -> {
            alarm.send();
            return drive.listings("BBSync.bin") >= 2;
        });
        // The unreadable file on the server is unchanged byte for byte and no notification was
        // posted.
        assertArrayEquals(broken, drive.getFile(syncId).content);
        assertEquals(0, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** A29: the sharing screen shows owner and editors, adds an editor (empty address: error toast), revokes one. */
    @Test
    public void sharingShowsOwnerAndEditorsAddsAndRevokes() throws Exception {
        // A one-byte sync file owned by ME, with FRIEND given the "writer" role, so the screen has
        // an owner and one editor to show.
        String syncId = drive.putFile(ME, "BBSync.bin", new byte[] {0}, null);
        drive.addPermission(syncId, FRIEND, "writer");
        SharingActivity sharing = sharing();
        waitForText(sharing, R.id.textViewEmail1, FRIEND);
        assertEquals(ME, text(sharing, R.id.textViewEmail));
        // textViewPerson shows the part of the owner's address before the at sign.
        assertEquals("me", text(sharing, R.id.textViewPerson));

        sharing.findViewById(R.id.buttonAdd).performClick();
        // OK is pressed with nothing typed; the error text reaches the user as a toast and is
        // polled for because the request runs in the background.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                String toast = ShadowToast.getTextOfLatestToast();
                return toast != null && toast.contains("Permission value field is required.");
            }
        });

        sharing.findViewById(R.id.buttonAdd).performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(add).getView()).getChildAt(0)).setText("new.editor@gmail.com");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each change on the server restarts the screen, so later checks use the new instance.
        sharing = restartOf(sharing);
        waitForText(sharing, R.id.textViewEmail2, "new.editor@gmail.com");
        assertTrue(drive.getPermissionEmails(syncId).contains("new.editor@gmail.com"));

        // buttonDel1 belongs to the first editor row; once FRIEND is revoked the new editor moves
        // up into row 1 and row 2 is hidden.
        sharing.findViewById(R.id.buttonDel1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        sharing = restartOf(sharing);
        waitForText(sharing, R.id.textViewEmail1, "new.editor@gmail.com");
        assertFalse(drive.getPermissionEmails(syncId).contains(FRIEND));
        assertEquals(View.GONE, sharing.findViewById(R.id.textViewEmail2).getVisibility());
    }

    private void syncImagesOnWifi() {
        PrefHelper.writePref("sync_images", true, ctx);
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** This device's data as another device's BBSync.bin holds it. */
    private byte[] syncFileOf(MyDataSource ds) throws IOException {
        // writeFile with "other.bin" and true returns the path it wrote, whose bytes are returned.
        return Files.readAllBytes(new File(ds.writeFile("other.bin", ctx, new DateHelper(ctx), true)).toPath());
    }

    /** Turns background sync on and gives the intent of the alarm it schedules. */
    private PendingIntent alarm() {
        // The preference must be on before setupAlarm; the PendingIntent of the next scheduled
        // alarm is returned so that tests fire it with send() instead of waiting for AlarmManager.
        PrefHelper.writePref("background_sync", true, ctx);
        AlarmReceiver.setupAlarm(ctx);
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
    }

    /** The sharing screen, opened from the main menu. */
    private SharingActivity sharing() {
        // The consent preference is written before MainActivity is built, so the main menu is
        // reachable.
        PrefHelper.writePref("pref_consent_state", 1, ctx);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_sharing);
        return Robolectric.buildActivity(SharingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void addEntry(MyDataSource ds, String category, String name, double value) {
        // The category's uuid is set to its name, so the entry refers to it by name; entries get
        // today's date, and account and person are left unset.
        Category c = new Category(category, 1, 0, 0, 0);
        c.setUuid(category);
        ds.createCategory(c);
        Entry e = new Entry();
        e.setCategoryUuid(category);
        e.setName(name);
        e.setDate(new Date());
        e.setValue(value);
        ds.createEntry(e);
    }

    private static String text(SharingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitForText(final SharingActivity a, final int id, final String expected) throws Exception {
        // Polls until the view's text equals expected; calling equals on expected never calls a
        // method on a null text.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(a, id));
            }
        });
    }

    /** The screen restarts itself from its worker thread after a change on Drive. */
    private static SharingActivity restartOf(final SharingActivity a) throws Exception {
        // peekNextStartedActivity leaves the intent in place, and getNextStartedActivity then
        // takes it so the screen is rebuilt from it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull(next);
        return Robolectric.buildActivity(SharingActivity.class, next).setup().get();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 20 ms, about 10 s; each round idles the main looper so work posted
        // from background threads runs while the condition is polled, and the last call decides
        // pass or fail.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited 10 s in vain", condition.call());
    }
}
