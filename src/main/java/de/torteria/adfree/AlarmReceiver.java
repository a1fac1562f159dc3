/*
 * Keeps the app's budget data in step with a single Drive file named BBSync.bin, and can mirror a
 * local image folder into a Drive folder named BBImages. A boot broadcast only schedules the
 * repeating alarm. Each alarm calls sync, which builds a Drive client for the account saved in
 * preferences and runs the work on a new thread. A static flag lets only one sync run at a time in
 * this process. That thread either uploads local data when no sync file exists, or downloads,
 * imports and re-uploads it, notifying when the month's balance changed, and then syncs images.
 */
package de.torteria.adfree;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public class AlarmReceiver extends BroadcastReceiver
    {
        /**
         * Credential for the account named in preferences; it is rebuilt on every sync call.
         */
        private GoogleAccountCredential mCredential;

        /**
         * Static Drive client read by every Drive helper below. It stays null until sync builds
         * one, and each later sync call replaces it.
         */
        private static Drive mService = null;

        /**
         * Title searched for and given to the sync file on Drive, and also the local file name
         * passed to writeFile.
         */
        private static final String SYNC_FILE_NAME = "BBSync.bin";
        /**
         * Preference key holding the MD5 checksum that Drive reported for the copy this device
         * last uploaded.
         */
        private static final String MD5_CHECKSUM = "md5_checksum";
        /**
         * Preference key for the Google account name; sync does nothing while it is null or empty.
         */
        private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
        /**
         * True while a sync thread is working. It is static, so alarms that arrive during a sync
         * are dropped instead of starting a second one.
         */
        private static final AtomicBoolean syncRunning = new AtomicBoolean();

        /**
         * Build and return a Drive service object.
         *
         * @param credential a GoogleAccountCredential of the authorized Google account.
         * @return Drive service object that is ready to make requests.
         */
        private Drive getDriveService(GoogleAccountCredential credential)
        {
            // The root URL can be overridden through the drive.rootUrl system property; otherwise
            // the library default is used.
            return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any Exception from either branch is caught and only printed, so it does not leave
            // onReceive.
            try
            {
                // Alarms do not survive a reboot, so a boot broadcast only re-arms the alarm.
                // Every other intent, including the alarm itself, starts a sync.
                if (intent.getAction() != null && intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
                {
                    String TAG = "torteria";
                    Log.i(TAG, "Boot completed!");
                    setupAlarm(context);
                }
                else
                {
                    sync(context);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public static void setupAlarm(Context context)
        {

            try
            {
                Calendar currTime = Calendar.getInstance();
                currTime.setTimeInMillis(System.currentTimeMillis());

                Intent i = new Intent(context, AlarmReceiver.class);
                // The intent and request code 0 are the same every time, so this PendingIntent
                // matches the one set earlier and cancel() can find it.
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // Cancelling first means that turning background_sync off removes the old alarm.
                // Turning it on, or changing the interval, replaces the alarm instead of adding a
                // second one.
                am.cancel(pi);
                boolean synchronize = PrefHelper.readPrefBool("background_sync", context, false);
                if (synchronize)
                {
                    // The interval is stored as a string of milliseconds; the default 3600000 is
                    // one hour. A non-numeric value throws NumberFormatException, which is caught
                    // below and leaves no alarm, because the cancel has already run.
                    int sync_interval = Integer.parseInt(PrefHelper.readPref("pref_sync_intervall", context, "3600000"));

                    // Start in two seconds, then repeat every sync interval
                    am.setRepeating(AlarmManager.RTC_WAKEUP,
                            currTime.getTimeInMillis() + 2000, sync_interval, pi);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        private void sync(final Context context)
        {
            // The credential requests the full Drive scope, which the listing, update, permission
            // and folder calls below rely on.
            mCredential = GoogleAccountCredential.usingOAuth2(
                    context, Arrays.asList(DriveScopes.DRIVE));
            String accountName = PrefHelper.readPref(PREF_GOOGLE_ACCOUNT, context);

            // No account has been chosen yet, so return before any network work starts.
            if (accountName == null || accountName.length() == 0)
                return;

            mCredential.setSelectedAccountName(accountName);
            // The shared static client is replaced before the thread starts, and the thread reads
            // it through the helpers.
            mService = getDriveService(mCredential);

            // Drive calls block on the network, so they run on a new thread instead of inside the
            // receiver callback.
            Thread syn_thread = new Thread(new Runnable()
            {
                @SuppressLint("InlinedApi")
                @Override
                public void run()
                {
                    // Only the thread that starts a sync runs it and ends it
                    if (!syncRunning.compareAndSet(false, true))
                        return;

                    try
                    {
                        // The return code is ignored here. A failure is printed, and the flag is
                        // still cleared in finally.
                        updateExistingSyncFile(context);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Clearing the flag in finally keeps an exception from blocking every
                        // later sync.
                        syncRunning.set(false);
                    }
                }
            });

            syn_thread.start();
        }

        /**
         * Returns 1 after the remote file was imported and re-uploaded, or after createSyncFile
         * made the first upload. Returns -1 when the sync is skipped because several sync files
         * exist or the checksum is unchanged. The result stays 0 when an I/O error ends the loop
         * first.
         */
        private int updateExistingSyncFile(Context context) throws IOException
        {
            // Matches by title alone, in any folder, leaving out trashed files.
            Drive.Files.List request = mService.files().list().setQ("trashed = false" + " and title='"
                    + SYNC_FILE_NAME + "'");

            FileList files = request.execute();
            int result = 0;

            // Drive may answer with empty pages that carry a next-page token: read on to the first page with items
            while (files.getItems().isEmpty() && files.getNextPageToken() != null && files.getNextPageToken().length() > 0)
                files = request.setPageToken(files.getNextPageToken()).execute();
            // The token is cleared, so the loop below ends after one pass unless it stores a new
            // token.
            request.setPageToken(null);

            // Drive has no sync file anywhere, so this device's data becomes the first upload.
            if (files.getItems().isEmpty())
                return createSyncFile(context);

            do
            {
                try
                {
                    ArrayList<com.google.api.services.drive.model.File> items = (ArrayList<com.google.api.services.drive.model.File>) files.getItems();
                    // Several files share the sync title; rather than pick one, skip the sync with
                    // -1.
                    if (items.size() > 1)
                        return -1;

                    // After the size check above, at most one file reaches this loop.
                    for (com.google.api.services.drive.model.File file : items)
                    {
                        com.google.api.services.drive.model.File updatedFile = null;

                        // If Drive's checksum equals the one saved after this device's last
                        // upload, the file has not changed since, and the sync stops with -1.
                        String checksum = PrefHelper.readPref(MD5_CHECKSUM, context, "");
                        if (checksum.equals(file.getMd5Checksum()))
                            return -1;

                        // The data source is opened once per file and closed in the finally below,
                        // even when the download or the import throws.
                        MyDataSource ds = new MyDataSource(context);
                        ds.open();

                        InputStream is = null;
                        double old_saldo, new_saldo, new_saldo_today;
                        String path;
                        try
                        {
                            // The month balance before the import, compared afterwards to decide
                            // whether to notify.
                            old_saldo = getSaldo(context, ds, false);

                            is = downloadFile(mService, file);

                            // Reads the downloaded stream into the data source. downloadFile
                            // returns null when the file has no download URL or the request fails.
                            ds.readFile(is);

                            // Recomputes future balances from the data source's auto-balance start
                            // date before the data is written back out.
                            updateFutureBalances(context, ds);

                            // Writes the current data to the local BBSync.bin; the returned path
                            // is the file uploaded below.
                            path = ds.writeFile(SYNC_FILE_NAME, context, new DateHelper(context), true);

                            // Both balances are read after the import, so the notification shows
                            // the values after the sync.
                            new_saldo = getSaldo(context, ds, false);
                            new_saldo_today = getSaldo(context, ds, true);
                        }
                        finally
                        {
                            // Closes the data source and the download stream whether or not the
                            // steps above threw.
                            ds.close();
                            if (is != null)
                                is.close();
                        }

                        java.io.File fileContent = new java.io.File(path);
                        FileContent mediaContent = new FileContent("application/binary", fileContent);

                        // The thumbnail is set again on every upload, so Drive keeps showing the
                        // app image for this file.
                        file.setThumbnail(thumbnail(context));

                        // The update keeps the same file id and replaces its metadata and content
                        // with the freshly written local file.
                        updatedFile = mService.files().update(file.getId(), file, mediaContent).execute();

                        // Save the new checksum.
                        PrefHelper.writePref(MD5_CHECKSUM, updatedFile.getMd5Checksum(), context);

                        if (updatedFile != null)
                        {
                            // Marks success; images are synced after the loop only in this case.
                            result = 1;

                            // Notifies only when the month balance differs, by exact double
                            // comparison. An import that leaves it equal stays silent.
                            if (new_saldo != old_saldo)
                                notif(context, new_saldo, new_saldo_today);
                        }
                    }

                    if (result == 0)
                    {
                        request.setPageToken(files.getNextPageToken());
                    }
                }
                catch (IOException e)
                {
                    // An I/O failure is printed and the token cleared, which ends the loop with
                    // the result unchanged.
                    e.printStackTrace();
                    request.setPageToken(null);
                }

            } while (request.getPageToken() != null && request.getPageToken().length() > 0);


            // Images follow only a successful data upload; a skipped sync (-1) or a failed one (0)
            // leaves them alone.
            if (result == 1)
            {
                syncImages(context);
            }

            return result;
        }

        /**
         * Uploads this device's data as a new BBSync.bin, when Drive has none yet, and then syncs the images.
         */
        private int createSyncFile(Context context) throws IOException
        {
            // The data source is opened only to write the local file, and is closed before the
            // network upload.
            MyDataSource ds = new MyDataSource(context);
            ds.open();
            String path = ds.writeFile(SYNC_FILE_NAME, context, new DateHelper(context), true);
            ds.close();

            // The new file is given no parent, so Drive places it in the root folder.
            File body = new File();
            body.setTitle(SYNC_FILE_NAME);
            body.setMimeType("application/binary");
            body.setThumbnail(thumbnail(context));

            File insertedFile = mService.files().insert(body, new FileContent("application/binary", new java.io.File(path))).execute();
            // Saves the uploaded copy's checksum, so later syncs skip until the file on Drive
            // changes.
            PrefHelper.writePref(MD5_CHECKSUM, insertedFile.getMd5Checksum(), context);

            syncImages(context);
            return 1;
        }

        /**
         * Builds a Drive thumbnail from the app's launcher image. MainActivity.encodeTobase64
         * encodes it, and the thumbnail is labelled image/jpeg.
         */
        private File.Thumbnail thumbnail(Context context)
        {
            Bitmap i = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_round_image);
            File.Thumbnail thumbnail = new File.Thumbnail();
            final String ImageDataString = MainActivity.encodeTobase64(i);
            thumbnail.setImage(ImageDataString);
            thumbnail.setMimeType("image/jpeg");
            return thumbnail;
        }

        /**
         * Accepts only a bare file name: non-empty, not "." or "..", with no slash or backslash,
         * and unchanged by File.getName(). For example, "a.jpg" passes, while "../a.jpg" and
         * "sub/a.jpg" fail. Downloads are therefore written only directly inside the local image
         * folder.
         */
        private static boolean isPlainFileName(String name)
        {
            return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
                    && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                    && new java.io.File(name).getName().equals(name);
        }

        /**
         * Builds a DateHelper through setFirstOfCurrentMonth with the data source's auto-balance
         * start date, then calls the static MyDataSource.updateFutureBalances. The ds argument is
         * used only to get that start date.
         */
        private void updateFutureBalances(Context context, MyDataSource ds)
        {
            DateHelper currentDate = new DateHelper(context);
            currentDate.setFirstOfCurrentMonth(ds.getStartDateForAutoBalance());
            MyDataSource.updateFutureBalances(context, currentDate, false);
        }

        /**
         * A fresh Saldo is computed over all categories for the current month. The method returns
         * either the today figure or the whole-month figure, so values taken before and after the
         * import are comparable.
         */
        double getSaldo(Context context, MyDataSource ds, boolean todayOnly)
        {
            Saldo sa = new Saldo();
            DateHelper todayDate = new DateHelper(context);

            sa.computeSaldo(ds, todayDate, ds.getAllCategorys(false, todayDate.getFirstOfMonthWithoutOffset()));

            if (todayOnly)
            {
                return sa.getSaldoToday();
            }
            else
            {
                return sa.getSaldoMonth();
            }
        }

        /**
         * Download a file's content.
         *
         * @param service Drive API service instance.
         * @param file    Drive File instance.
         * @return InputStream containing the file's content if successful,
         * {@code null} otherwise.
         */
        private static InputStream downloadFile(Drive service, com.google.api.services.drive.model.File file)
        {
            // Without a download URL, the file has no stored content, and null is returned, just
            // as on an I/O error.
            if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0)
            {
                try
                {
                    HttpResponse resp =
                            service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
                                    .execute();

                    // The stream stays open past this method; the caller must read it and close
                    // it.
                    return resp.getContent();
                }
                catch (IOException e)
                {
                    // An error occurred.
                    e.printStackTrace();
                    return null;
                }
            }
            else
            {
                // The file doesn't have any content stored on Drive.
                return null;
            }
        }

        private void notif(Context context, double new_saldo, double new_saldo_today)
        {
            // Turning show_sync_notif off (it defaults to on) suppresses every sync notification.
            boolean notif = PrefHelper.readPrefBool("show_sync_notif", context, true);
            if (!notif)
                return;

            boolean show_saldo = PrefHelper.readPrefBool("show_saldo_notif", context, true);
            // With show_saldo_notif off, only the generic message is shown. Otherwise the month
            // and today balances are added, formatted in the device's currency format.
            if (!show_saldo)
                Util.showNotification(context, context.getString(R.string.synchronization_successful),
                        context.getString(R.string.your_budget_data_has_been_changed_), null, null, null);
            else
            {
                NumberFormat format = Util.getCurrencyFormat(context);

                String month = context.getString(R.string.month)
                        + format.format(new_saldo);

                String actu = context.getString(R.string.current)
                        + format.format(new_saldo_today);

                Util.showNotification(context, context.getString(R.string.synchronization_successful),
                        context.getString(R.string.your_budget_data_has_been_changed_), context.getString(R.string
                                .balance),
                        month, actu);
            }
        }

        /**
         * Copies each entry of the sync file's permission list onto fileId as a user with the
         * writer role, without notification emails. The users the budget file is shared with can
         * then also write the image folder.
         */
        void setPermissions(String fileId) throws IOException
        {
            ArrayList<Permission> pers = getPermissions();

            for (Permission p : pers)
            {
                Permission permission = new Permission();
                // The permission is addressed by the email address, placed in value, with type
                // user.
                permission.setValue(p.getEmailAddress());
                permission.setType("user");
                permission.setRole("writer");
                mService.permissions().insert(fileId, permission).setSendNotificationEmails(false)
                        .execute();
            }
        }

        /**
         * Returns the ids of every non-trashed folder titled BBImages, creating one when none
         * exists. In both cases, the sync file's sharing is first copied onto each folder.
         */
        private ArrayList<String> getFolder() throws IOException
        {
            ArrayList<com.google.api.services.drive.model.File> items = (ArrayList<File>) mService.files().list()
                    .setQ("trashed = false and mimeType = 'application/vnd.google-apps.folder'" +
                            " and title='BBImages'")
                    .execute().getItems();

            ArrayList<String> collection = new ArrayList<String>();

            if (items.size() == 0)
            {
                com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
                file.setTitle("BBImages");
                file.setDescription("Images from TorteRiaBook");
                file.setMimeType("application/vnd.google-apps.folder");

                // The new folder has no parent, so Drive places it in the root folder.
                File fi = mService.files().insert(file).execute();
                setPermissions(fi.getId());
                collection.add(fi.getId());
            }
            else
            {
                for (File file : items)
                {
                    setPermissions(file.getId());
                    collection.add(file.getId());
                }
            }
            return collection;
        }

        ArrayList<Permission> getPermissions() throws IOException
        {
            PermissionList permissions = null;
            // p stays null when Drive lists no sync file.
            ArrayList<Permission> p = null;
            ArrayList<com.google.api.services.drive.model.File> items = (ArrayList<File>) mService.files().list()
                    .setQ("trashed = false" + " and title='"
                            + SYNC_FILE_NAME + "'")
                    .execute().getItems();

            // The permissions of the last sync file found are returned
            for (File f : items)
            {
                permissions = mService.permissions().list(f.getId()).execute();

                p = (ArrayList<Permission>) permissions.getItems();
            }

            return p;
        }

        /***
         * Check if pictures are added or removed and synchronize with Google Drive if enabled.
         * @param context
         */
        public void syncImages(Context context)
        {
            // Image sync runs only when enabled (it defaults to off) and when Wi-Fi is connected;
            // otherwise the method returns silently.
            if (!PrefHelper.readPrefBool("sync_images", context, false)) return;

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the Wi-Fi network is checked, so mobile data never triggers image traffic.
            NetworkInfo networkInfo =
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected())
            {
                java.io.File dir = new java.io.File(MainActivity.getLocalImagePath());
                try
                {
                    java.io.File[] files = dir.listFiles();

                    // Do the file check and sync in one loop.
                    Log.d("Files", "Size: " + files.length);

                    // Folder ids are fetched, and their sharing refreshed, before the upload pass.
                    ArrayList<String> folder = getFolder();

                    // Upload pass: each local image is checked against every BBImages folder.
                    for (int i = 0; i < files.length; i++)
                    {
                        Log.d("Files", "FileName:" + files[i].getName());

                        // for all folder..
                        for (String folder_id : folder)
                        {
                            // Searches for the exact title inside this folder. Single quotes in
                            // the name are escaped with a backslash to keep the query well formed;
                            // for example, O'Brien.jpg becomes O\'Brien.jpg.
                            ArrayList<File> file_in_drive = (ArrayList<File>) mService.files().list()
                                    .setQ("'" + folder_id + "' in parents" + " and trashed = false" +
                                            " and title='"
                                            + files[i].getName().replace("'", "\\'") + "'")
                                    .execute().getItems();

                            boolean upload = false;

                            // An existing Drive file is replaced only when the sizes differ and
                            // the local copy is newer. The same size counts as unchanged. A newer
                            // Drive copy of a different size is left for the download pass, which
                            // overwrites the local file.
                            if (file_in_drive.size() != 0)
                            {
                                File file = file_in_drive.get(0);
                                if (file.getFileSize() != files[i].length())
                                {
                                    // Both times are milliseconds since the epoch.
                                    long modified_time_drive = file.getModifiedDate().getValue();
                                    long modified_time_local = files[i].lastModified();

                                    // File modified date from device is later -> Upload file..
                                    // and delete existing from Google Drive.
                                    if (modified_time_drive < modified_time_local)
                                    {
                                        // Insert always creates a new file, so the old copy is
                                        // deleted first; otherwise the folder would hold two files
                                        // with the same title.
                                        upload = true;
                                        // First delete file..
                                        mService.files().delete(file.getId()).execute();
                                    }
                                }
                            }
                            else
                            {
                                // No file with this name is in the folder yet, so upload it.
                                upload = true;
                            }


                            if (upload)
                            {
                                FileContent def_file = new FileContent("application/binary", files[i]);

                                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                body.setTitle(files[i].getName());
                                body.setMimeType("application/binary");

                                // The parent reference puts the upload in the current BBImages
                                // folder instead of the root.
                                java.util.List<ParentReference> p = new ArrayList<ParentReference>();
                                ParentReference pf = new ParentReference();

                                pf.setId(folder_id);

                                p.add(pf);

                                body.setParents(p);

                                mService.files().insert(body, def_file).execute();
                            }
                        }
                    }

                    // Now download new images from cloud..

                    for (String folder_id : folder)
                    {
                        // Lists every non-trashed file in each folder, including files just
                        // uploaded. Those match their local files and are skipped.
                        ArrayList<File> file_in_drive = (ArrayList<File>) mService.files().list()
                                .setQ("'" + folder_id + "' in parents" + " and trashed = false")
                                .execute().getItems();

                        for (File file : file_in_drive)
                        {
                            // A remote file counts as present only when a local file has the same
                            // name and the same size. A name match with a different size is
                            // downloaded over the local copy.
                            boolean found = false;
                            for (int i = 0; i < files.length; i++)
                            {
                                java.io.File localFile = files[i];

                                // Compares Drive's originalFilename, not the title that the upload
                                // pass searched by.
                                String remoteName = file.getOriginalFilename();
                                String fname = localFile.getName();

                                if (remoteName.equals(fname))
                                {
                                    if (file.getFileSize() == localFile.length())
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                            // Only bare file names are written to disk; any other remote name is
                            // skipped.
                            if (!found && isPlainFileName(file.getOriginalFilename()))
                            {
                                // Download the image...

                                InputStream stream = downloadFile(mService, file);
                                // A missing stream throws, and the catch at the end only reports
                                // it, so the rest of the download pass is abandoned.
                                if (stream == null)
                                    throw new IOException("No content for " + file.getOriginalFilename());

                                // Write file..

                                String fPath = MainActivity.getLocalImagePath() + "/" +
                                        file.getOriginalFilename();

                                // Opening the stream truncates any existing file of that name,
                                // replacing a local copy whose size differed.
                                FileOutputStream fos = new FileOutputStream(fPath);

                                int read = 0;
                                // Copies in chunks of 102400 bytes.
                                byte[] bytes = new byte[1024 * 100];

                                try
                                {
                                    while ((read = stream.read(bytes)) != -1)
                                    {
                                        fos.write(bytes, 0, read);
                                    }

                                    fos.flush();
                                }
                                catch (IOException e)
                                {
                                    // A part of the image would later be uploaded over the whole one
                                    new java.io.File(fPath).delete();
                                    // Rethrown after the delete, so the outer catch stops the
                                    // remaining downloads.
                                    throw e;
                                }
                                finally
                                {
                                    // Both streams are closed whether the copy succeeded or threw.
                                    fos.close();
                                    stream.close();
                                }
                            }
                        }
                    }

                }
                catch (Exception e)
                {
                    // A failure in either pass is only printed; uploads and downloads finished
                    // before it remain.
                    e.printStackTrace();
                }
            }
        }
    }
