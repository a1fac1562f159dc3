/*
 * Robolectric tests follow a photo from the entry screen to the category list, the details screen
 * and deletion, and check that the details screen shows every field. The camera test registers a
 * capture handler so the photo button's intent can resolve. It writes a JPEG to the path the
 * capture intent names, then delivers the result across a pause, stop, restart and resume cycle.
 * The gallery test returns a file URI through a chooser result and compares bytes. Most helpers
 * come from other test classes through static imports; openDetails, writeJpeg and text are shared
 * by the tests here.
 */
package de.torteria.adfree;

import static de.torteria.adfree.MainPagesTest.settle;
import static de.torteria.adfree.CategoryScreensTest.*;
import static de.torteria.adfree.EntryActivityTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.text.DateFormat;

/** A19 photo from camera and gallery, shown and deleted; A20 the details screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndDetailsTest {

    /** Taps the first row of the category screen and opens the details screen it starts. */
    static DetailsActivity openDetails(CategoryActivity screen) throws Exception {
        // The row's itemLayout receives the click, and settle() runs pending work so the start it
        // triggers is recorded before getNextStartedActivity reads it.
        row(list(screen), 1).findViewById(R.id.itemLayout).performClick();
        settle();
        // The details screen is built from the exact intent the category screen started, so the
        // extras chosen by the click reach DetailsActivity unchanged.
        return Robolectric.buildActivity(DetailsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    static void writeJpeg(File file) throws Exception {
        // An 80x60 bitmap filled with opaque red (ARGB 0xffff0000) yields a small JPEG with real
        // pixels instead of an empty file.
        Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xffff0000);
        // Try-with-resources closes the stream, so the file is fully written before the caller
        // checks or reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void photoFromCameraShownInListAndDetailsThenDeleted() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The photo flow needs both the camera feature flag and a resolvable ACTION_IMAGE_CAPTURE
        // handler; the fake ResolveInfo only has to exist for the intent to resolve.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MyDataSource ds = data("Food");
        Category food = category(ds, "Food");

        ActivityController<EntryActivity> c = Robolectric.buildActivity(EntryActivity.class, newEntryIntent(food)).setup();
        EntryActivity a = c.get();
        settle();
        setValue(a, "9");
        ((Switch) a.findViewById(R.id.switch1)).setChecked(true);
        // The date is captured before the photo flow so the check after the camera round trip can
        // show it was kept.
        String today = ((Button) a.findViewById(R.id.buttonDate)).getText().toString();
        a.findViewById(R.id.buttonPhoto).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE); // camera: saves the entry first
        Intent capture = shadowOf(a).getNextStartedActivity();
        // The entry is read only after the dialog click because that click is what stored it; its
        // UUID names the photo file.
        Entry e = only(ds);
        File photo = Util.createImgFile(e.getUuid());
        // EXTRA_OUTPUT must be the file derived from the entry's UUID, since the list, details and
        // delete checks below all look at that path.
        assertEquals(photo.getAbsolutePath(), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeJpeg(photo);
        // Stopping before the result and restarting after it reproduces the screen going to the
        // background while the camera is in front.
        c.pause().stop();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        c.restart().resume();
        settle();
        assertEquals(today, ((Button) a.findViewById(R.id.buttonDate)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Both dates pass through DateHelper.setToLastMinute before comparing, so saving again
        // must leave the entry's date the same under that normalisation.
        assertEquals(DateHelper.setToLastMinute(e.getDate()), DateHelper.setToLastMinute(only(ds).getDate()));

        // The category screen is opened again after saving, so its row reflects the stored photo.
        CategoryActivity screen = categoryScreen(food, 0);
        assertEquals(View.VISIBLE, row(list(screen), 1).findViewById(R.id.photoImage).getVisibility());
        DetailsActivity d = openDetails(screen);
        d.findViewById(R.id.backdrop).performClick();
        // Tapping the backdrop must start an activity whose data is the photo file's own URI.
        assertEquals(Uri.fromFile(photo), shadowOf(d).getNextStartedActivity().getData());

        a = openFromRow(categoryScreen(food, 0), R.id.menu_edit);
        a.findViewById(R.id.buttonDeletePhoto).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Deleting must remove both the photo and the file named with the thumb_ prefix and the
        // same UUID.
        assertFalse(photo.exists());
        assertFalse(Util.createImgFile("thumb_" + e.getUuid()).exists());
    }

    @Test
    public void photoFromGalleryIsCopied() throws Exception {
        // Only the camera feature is set here, with no capture handler, and choosing the gallery
        // must still start a chooser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MyDataSource ds = data("Food");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked);

        EntryActivity a = open(newEntryIntent(category(ds, "Food")));
        a.findViewById(R.id.buttonPhoto).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE); // gallery
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The result carries a file URI to a cache file.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File photo = Util.createImgFile(only(ds).getUuid());
        // Equal bytes at the UUID path show the picked image was copied into the entry's own photo
        // file.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void detailsShowEveryField() throws Exception {
        MyDataSource ds = data("Food");
        // The person is stored before the entry so that uuid p1 resolves to the name Anna on the
        // details screen.
        ds.createPerson(new Person("p1", "Anna"));
        Category food = category(ds, "Food");
        Entry e = entry(food, "Box", 12.5, new Date());
        // Every optional field is filled in, so each TextView checked below has something to show;
        // the end date is one year ahead.
        e.setPersonUuid("p1"); e.setNote("weekly veg"); e.setRecurring(true); e.setInterval(3);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        e.setEndDate(end.getTime());
        ds.createEntry(e);

        DetailsActivity d = openDetails(categoryScreen(food, 0));
        assertEquals("Food", text(d, R.id.textCat));
        assertEquals(Util.getCurrencyFormat(d).format(12.5), text(d, R.id.textValue));
        assertEquals(DateFormat.getDateInstance(DateFormat.FULL).format(e.getDate()), text(d, R.id.textDate));
        // The expected account name comes from AccountMap for uuid "1", not from a literal.
        assertEquals(new AccountMap(ds).get("1").getName(), text(d, R.id.textAccount));
        assertEquals("Anna", text(d, R.id.textPerson));
        assertEquals("weekly veg", text(d, R.id.textNote));
        // With interval 3 the text reads repeats_every, then " 3 ", then the months string.
        assertEquals(d.getString(R.string.repeats_every) + " 3 " + d.getString(R.string.months), text(d, R.id.textRepeats));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
