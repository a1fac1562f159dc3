package de.torteria.adfree;

import static de.torteria.adfree.CategoryScreensTest.category;
import static de.torteria.adfree.CategoryScreensTest.clickDialog;
import static de.torteria.adfree.CategoryScreensTest.data;
import static de.torteria.adfree.CategoryScreensTest.settle;
import static de.torteria.adfree.CategoryScreensTest.thisMonth;
import static de.torteria.adfree.EntryActivityTest.categoryScreen;
import static de.torteria.adfree.EntryActivityTest.list;
import static de.torteria.adfree.EntryActivityTest.only;
import static de.torteria.adfree.EntryActivityTest.open;
import static de.torteria.adfree.EntryActivityTest.openFromRow;
import static de.torteria.adfree.EntryActivityTest.setValue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import android.support.v7.widget.RecyclerView;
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

/** A19 photo from camera and gallery, shown and deleted; A20 the details screen. */
@RunWith(RobolectricTestRunner.class)
public class PhotoAndDetailsTest {

    static void writeJpeg(File file) throws Exception {
        Bitmap bm = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static Intent newEntryIntent(Category c) {
        return new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class)
                .putExtra("categoryUuid", c.getUuid()).putExtra("categoryName", c.getCategory())
                .putExtra("Date", thisMonth());
    }

    @Test
    public void photoFromCameraShownInListAndDetailsThenDeleted() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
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
        String today = ((Button) a.findViewById(R.id.buttonDate)).getText().toString();
        a.findViewById(R.id.buttonPhoto).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Entry e = only(ds);
        File photo = Util.createImgFile(e.getUuid());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(photo.getAbsolutePath(), out.getPath());
        writeJpeg(photo);
        c.pause().stop();
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        c.restart().resume();
        settle();
        assertEquals(today, ((Button) a.findViewById(R.id.buttonDate)).getText().toString());
        shadowOf(a).clickMenuItem(R.id.menu_save);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(DateHelper.setToLastMinute(e.getDate()), DateHelper.setToLastMinute(only(ds).getDate()));

        CategoryActivity screen = categoryScreen(food, 0);
        RecyclerView rows = list(screen);
        CategoryScreensTest.pickFromRowPopup(rows, 1, R.id.menu_edit); // lays the rows out
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(1);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.photoImage).getVisibility());

        row.itemView.findViewById(R.id.itemLayout).performClick();
        settle();
        Intent details = shadowOf(screen).getNextStartedActivity();
        while (details != null && !details.getComponent().getClassName().equals(DetailsActivity.class.getName())) {
            details = shadowOf(screen).getNextStartedActivity();
        }
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        d.findViewById(R.id.backdrop).performClick();
        assertEquals(Uri.parse("file://" + photo.getAbsolutePath()), shadowOf(d).getNextStartedActivity().getData());

        a = openFromRow(categoryScreen(food, 0), R.id.menu_edit);
        View delete = a.findViewById(R.id.buttonDeletePhoto);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        assertFalse(Util.createImgFile("thumb_" + e.getUuid()).exists());
    }

    @Test
    public void photoFromGalleryIsCopied() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        MyDataSource ds = data("Food");
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(picked);

        EntryActivity a = open(newEntryIntent(category(ds, "Food")));
        a.findViewById(R.id.buttonPhoto).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        File photo = Util.createImgFile(only(ds).getUuid());
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void detailsShowEveryField() throws Exception {
        MyDataSource ds = data("Food");
        ds.createPerson(new Person("p1", "Anna"));
        Category food = category(ds, "Food");
        Entry e = new Entry();
        e.setName("Box"); e.setValue(12.5); e.setCategoryUuid(food.getUuid()); e.setDate(new Date());
        e.setAccountUuid("1"); e.setPersonUuid("p1"); e.setNote("weekly veg"); e.setRecurring(true);
        e.setInterval(3); e.setIntervalType(0);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 1);
        e.setEndDate(end.getTime());
        ds.createEntry(e);

        CategoryActivity screen = categoryScreen(food, 0);
        CategoryScreensTest.pickFromRowPopup(list(screen), 1, R.id.menu_edit);
        list(screen).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.itemLayout).performClick();
        settle();
        Intent details = shadowOf(screen).getNextStartedActivity();
        while (!details.getComponent().getClassName().equals(DetailsActivity.class.getName())) {
            details = shadowOf(screen).getNextStartedActivity();
        }
        DetailsActivity d = Robolectric.buildActivity(DetailsActivity.class, details).setup().get();
        assertEquals("Food", text(d, R.id.textCat));
        assertEquals(Util.getCurrencyFormat(d).format(12.5), text(d, R.id.textValue));
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(e.getDate()), text(d, R.id.textDate));
        assertEquals(new AccountMap(ds).get("1").getName(), text(d, R.id.textAccount));
        assertEquals("Anna", text(d, R.id.textPerson));
        assertEquals("weekly veg", text(d, R.id.textNote));
        assertEquals(d.getString(R.string.repeats_every) + " 3 " + d.getString(R.string.months), text(d, R.id.textRepeats));
        assertTrue(d.findViewById(R.id.textNote).getVisibility() == View.VISIBLE);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
