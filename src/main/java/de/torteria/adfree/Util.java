/*
 * App-wide helpers. The single instance (getInstance) keeps in memory the time the app was last
 * in the foreground, which decides whether the PIN is asked again (after a process start it is 0,
 * so the PIN is asked), and the "data modified" flag; it also refreshes the widget. The static
 * helpers format and parse amounts, read the theme colour, handle photo files and bitmaps, show
 * notifications and messages, and take the place of the ad calls (this build shows no ads, so
 * showAd runs the action at once).
 */
package de.torteria.adfree;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ajalt.reprint.core.AuthenticationFailureReason;
import com.github.ajalt.reprint.core.AuthenticationListener;
import com.github.ajalt.reprint.core.Reprint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class Util {

    /**
     * How long the app may be away (paused) before the PIN is asked again.
     */
    private static final long PIN_GRACE_PERIOD_MS = 5000;

    /**
     * Theme colour when none is stored: the first entry of ColorPreference's list.
     */
    private static final int DEFAULT_ACTION_BAR_COLOR = -12285185;

    private static final float DARKER_FACTOR = 0.8f;
    private static final int JPEG_QUALITY = 90;

    private static final String NOTIFICATION_CHANNEL_ID = "torteria";
    private static final int NOTIFICATION_ID_SYNC = 1;
    private static final int NOTIFICATION_ID_REMINDER = 2;

    // The entry and the reminder intents both open EntryActivity, so each PendingIntent needs its
    // own request code, or FLAG_UPDATE_CURRENT would overwrite the other's extras.
    private static final int REQUEST_MAIN = 1;
    private static final int REQUEST_ENTRY = 2;
    private static final int REQUEST_REMINDER = 3;

    private static Util instance;

    private long timestamp = 0;
    private boolean accountModified = false;
    private AlertDialog pinDialog;

    private Util() {

    }

    public static synchronized Util getInstance() {
        if (instance == null) {
            instance = new Util();
        }
        return instance;
    }

    public void setTimestampToNow() {
        timestamp = System.currentTimeMillis();
    }

    /**
     * Asks for the PIN (pref_pin) when one is set and the app was away longer than the grace
     * period, or no time was recorded yet. The dialog cannot be cancelled; a wrong PIN asks again.
     * An activity that already shows the dialog gets no second one.
     */
    public void checkPin(Activity activity) {
        String pin = PrefHelper.readPref("pref_pin", activity);
        if (pin == null || pin.length() == 0) {
            return;
        }
        if (timestamp != 0 && System.currentTimeMillis() - timestamp <= PIN_GRACE_PERIOD_MS) {
            return;
        }
        if (pinDialog != null && pinDialog.isShowing() && pinDialog.getOwnerActivity() == activity) {
            return;
        }
        askPin(activity, pin);
    }

    private void askPin(final Activity activity, final String pin) {
        final boolean fingerprint = PrefHelper.readPrefBool("pref_fingerprint", activity, false)
                && Reprint.isHardwarePresent() && Reprint.hasFingerprintRegistered();

        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        editText.setHint(R.string.pin);

        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.security)
                .setMessage(R.string.set_pin)
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (fingerprint) {
                            Reprint.cancelAuthentication();
                        }
                        if (pin.equals(editText.getText().toString())) {
                            unlocked();
                        } else {
                            askPin(activity, pin);
                        }
                    }
                })
                .create();
        dialog.setOwnerActivity(activity);
        pinDialog = dialog;
        dialog.show();

        if (fingerprint) {
            Reprint.authenticate(new AuthenticationListener() {
                @Override
                public void onSuccess(int moduleTag) {
                    dialog.dismiss();
                    unlocked();
                }

                @Override
                public void onFailure(AuthenticationFailureReason failureReason, boolean fatal,
                                      CharSequence errorMessage, int moduleTag, int errorCode) {
                    // The PIN stays the way in.
                }
            });
        }
    }

    private void unlocked() {
        pinDialog = null;
        setTimestampToNow();
    }

    /**
     * Asks BalanceWidget to redraw all its instances.
     */
    public void updateWidget(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, BalanceWidget.class));
        Intent intent = new Intent(context, BalanceWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    /**
     * Records that the data was changed by a write; a change clears the stored md5_checksum,
     * so that the next sync merges and uploads.
     */
    public void setAccountModified(boolean modified, Context context) {
        accountModified = modified;
        if (modified) PrefHelper.writePref("md5_checksum", "", context);
    }

    /**
     * A new currency format on every call (callers change it), for the ISO code in pref
     * "currency", or the locale's currency when none is stored.
     */
    public static NumberFormat getCurrencyFormat(Context context) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        String code = PrefHelper.readPref("currency", context);
        if (code != null && code.length() > 0) {
            format.setCurrency(Currency.getInstance(code));
        }
        return format;
    }

    public static double getValueFromEditText(EditText editText, Context context) {
        return getValueFromTextView(editText, context);
    }

    /**
     * Reads an amount: currency text first, then a number with a comma or point as decimal
     * separator; text that is no number ("" or "-") gives 0.
     */
    public static double getValueFromTextView(TextView textView, Context context) {

        double value = 0;

        NumberFormat nf = getCurrencyFormat(context);

        String val = textView.getText().toString();

        try {
            value = nf.parse(val).doubleValue();
        } catch (ParseException ex) {
            try {
                val = val.replace(".", ",");
                value = NumberFormat.getInstance(Locale.GERMAN).parse(val).doubleValue();
            } catch (ParseException e) {
                try {
                    value = Double.parseDouble(val);
                } catch (NumberFormatException exe) {
                    value = 0;
                }
            }
        }
        return value;
    }

    public static int getDarkerColor(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKER_FACTOR),
                (int) (Color.green(color) * DARKER_FACTOR),
                (int) (Color.blue(color) * DARKER_FACTOR));
    }

    /**
     * The theme colour the user picked (int pref "pref_color").
     */
    public static int getActionBarColor(Context context) {
        return PrefHelper.readPrefInt("pref_color", context, DEFAULT_ACTION_BAR_COLOR);
    }

    /**
     * Scene transitions exist from Android 5.0 (API 21) on.
     */
    public static boolean useLollipopAnimation() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static void setBackgroundResourceToView(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /**
     * The photo file of an entry: PICTURES/TorteRiaBook/uuid.jpg. The folder is created; the file
     * is not.
     */
    public static File createImgFile(String uuid) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/TorteRiaBook");
        dir.mkdirs();
        return new File(dir, uuid + ".jpg");
    }

    public static void copyFile(String src, String dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as PNG when the name ends in .png, else as JPEG. An absolute path is used
     * as it is, a bare name is placed in the app's files folder.
     */
    public static void saveBitmap(Context context, Bitmap bitmap, String path) throws IOException {
        OutputStream out = new FileOutputStream(resolveFile(context, path));
        try {
            Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(format, JPEG_QUALITY, out);
        } finally {
            out.close();
        }
    }

    /**
     * Reads a bitmap written by saveBitmap; null when there is none.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        File file = resolveFile(context, path);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static File resolveFile(Context context, String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(context.getFilesDir(), path);
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Draws a (vector) drawable into a bitmap of its own size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * dp to pixels.
     */
    public static int computePixel(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Slides MainActivity's floating action menu out below the screen while the list scrolls down,
     * and back in when it scrolls up.
     */
    public static void setUpHidingFloatingActionMenu(final MainActivity activity, RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                View menu = activity.getFloatingActionMenu();
                if (dy > 0) {
                    int belowParent = ((View) menu.getParent()).getHeight() - menu.getTop();
                    menu.animate().translationY(belowParent);
                } else if (dy < 0) {
                    menu.animate().translationY(0);
                }
            }
        });
    }

    /**
     * Shows the exception's message (or "unknown error") as a toast. It may be called from a
     * worker thread, so with an Activity the toast is posted to the UI thread.
     */
    public static void showEx(final Context context, Exception e) {
        String msg = e.getLocalizedMessage();
        if (msg == null || msg.length() == 0) {
            msg = context.getString(R.string.unknown_error);
        }
        final String text = msg;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        };
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(show);
        } else {
            show.run();
        }
    }

    /**
     * The sync notification; it opens MainActivity. With bigTitle set it expands to show bigTitle
     * and the two lines.
     */
    public static void showNotification(Context context, String title, String text, String bigTitle,
                                        String line1, String line2) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_MAIN, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = buildNotification(context, title, text, pendingIntent);
        if (bigTitle != null) {
            builder.setStyle(new NotificationCompat.InboxStyle()
                    .setBigContentTitle(bigTitle)
                    .addLine(line1)
                    .addLine(line2));
        }
        notify(context, NOTIFICATION_ID_SYNC, builder);
    }

    /**
     * The daily reminder; it opens EntryActivity with "fromReminder" = true.
     */
    public static void showReminder(Context context) {
        Intent intent = new Intent(context, EntryActivity.class);
        intent.putExtra("fromReminder", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_REMINDER, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notify(context, NOTIFICATION_ID_REMINDER, buildNotification(context,
                context.getString(R.string.pref_daily_reminder_title),
                context.getString(R.string.new_entry), pendingIntent));
    }

    private static NotificationCompat.Builder buildNotification(Context context, String title,
                                                                String text, PendingIntent pendingIntent) {
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8.0 on a notification needs a channel; creating it again does nothing.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }

    /**
     * Opens EntryActivity without a category (the widget's new button).
     */
    public static PendingIntent getEntryPendingIntent(Context context) {
        Intent intent = new Intent(context, EntryActivity.class);
        return PendingIntent.getActivity(context, REQUEST_ENTRY, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This build shows no ads: the action runs at once.
     */
    public static void showAd(Activity activity, Runnable onShown, Runnable onNoAdOrFailed) {
        onShown.run();
    }

    public static void preLoadAd(Activity activity) {
    }

    public static void showAdImmediatly() {
    }

    /**
     * The names of the accounts on the device, each once.
     */
    public static ArrayList<String> getUsernames(Context context) {
        ArrayList<String> names = new ArrayList<String>();
        for (android.accounts.Account account : AccountManager.get(context).getAccounts()) {
            if (!names.contains(account.name)) {
                names.add(account.name);
            }
        }
        return names;
    }
}
