/*
 * Looks up one sync file by its fixed title in the Drive account saved in preferences. It shows
 * that file's owner and up to five other users who hold permissions on it, and lets the
 * authenticated owner add a writer by e-mail address or revoke a listed permission. onCreate
 * applies the theme and layout, then calls searchSyncFiles, which builds the credential and Drive
 * client and runs doSearchFiles on a background thread. Worker threads do the network calls and
 * post view changes through runOnUiThread. showProgress and hideProgress share the one
 * mProgressDialog. After a permission is inserted or deleted, restart relaunches the activity so
 * the lists are rebuilt from scratch.
 */
package de.torteria.adfree;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

////////////////////////////////////////////////////////////////////////////////////////
public class SharingActivity extends BaseActivity
////////////////////////////////////////////////////////////////////////////////////////
{
	/**
	 * Name under which the owner's picture is stored through Util.saveBitmap; it is written only
	 * when Util.loadBitmap finds nothing, so the first picture saved stays.
	 */
	private static final String PROFILE_PHOTO = "profile_photo.png";
	/**
	 * Key of the stored account name; if it is missing or empty, searchSyncFiles returns before
	 * any Drive client is built.
	 */
	private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
	/**
	 * Key of the owner's display name, written only while the stored value is still null.
	 */
	private static final String PREF_GOOGLE_ACCOUNT_NAME = "pref_google_account_name";
	/**
	 * Exact title matched by the Drive query; zero matches or several matches stop the search with
	 * a message.
	 */
	private static final String SYNC_FILE_NAME = "BBSync.bin";
	private GoogleAccountCredential mCredential;
	/**
	 * Created lazily on the UI thread by showProgress and reused for every later message;
	 * hideProgress only dismisses it.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Set by the search thread while doSearchFiles runs so that a second thread returns at once;
	 * it is reset on success, in both catch blocks and on error.
	 */
	private boolean syncRunning =false;
	/**
	 * Assigned in searchSyncFiles before the search thread starts; the add and revoke handlers use
	 * it later from their own threads.
	 */
	private static Drive mService;

	////////////////////////////////////////////////////
	private Drive getDriveService(GoogleAccountCredential credential) {
	////////////////////////////////////////////////////
	    return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
	        .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
	}

	////////////////////////////////////////////////////////////
	@Override protected void onCreate(Bundle savedInstanceState)
	////////////////////////////////////////////////////////////
	{
        // Any setup exception is only printed, so the activity stays open with whatever views were
        // already set up.
        try {
			// The theme has to be applied before super.onCreate and setContentView, or the
			// inflated views would not use it.
			ThemeSetter.setThemeWithActionbar(this);
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setContentView(R.layout.activity_sharing);
			
			ThemeSetter.setStatusBarColor(this, Util.getActionBarColor(this));
			getSupportActionBar().setBackgroundDrawable(new IcsColorDrawable(Util.getActionBarColor(this)));

			// Runs last because the search fills views by id, which exist only after
			// setContentView.
			searchSyncFiles();
		} 
		catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	////////////////////////////////
	private void searchSyncFiles() 
	////////////////////////////////
	{
		// A new credential asking for the full Drive scope is built on each call.
		mCredential =  
				GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DriveScopes.DRIVE));
		String acc=PrefHelper.readPref(PREF_GOOGLE_ACCOUNT ,this);
		if (acc==null || acc.length()<=0) return;
		mCredential.setSelectedAccountName(acc);
		mService = getDriveService(mCredential);							
		new Thread(new Runnable() { @Override public void run() { try { 
				if (syncRunning) return; // Only one thread may call it
				syncRunning =true;
				// The orientation is locked during the search so rotation does not recreate the
				// activity mid-run; finally restores sensor orientation; the LOCKED value requires
				// API 18, hence the version check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);					
				doSearchFiles();
				syncRunning =false;
		}  catch (Exception e) { syncRunning =false; hideProgress();
			// An exception with no message falls back to the "no sync file" text.
			if (e.getMessage()!=null) 
				{ Log.e("TorteRia", e.getMessage()); showToast(e.getMessage()); }
			else showToast(getString(R.string.found_no_sync_file_in_google_drive));
		} finally {if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);}} }).start();
	}

	////////////////////////////////////
	private boolean doSearchFiles() throws IOException 
	////////////////////////////////////
	{
		// The progress dialog is hidden again on each exit: no match, several matches, end of a
		// page, or an exception.
		showProgress(getString(R.string.searching_sync_file));		
		// Excludes trashed files and matches the title exactly.
		Drive.Files.List request = mService.files().list()
		  		.setQ("trashed = false and title='"+SYNC_FILE_NAME+"'");
	    FileList files = request.execute();
	    // The loop repeats while the request holds a non-empty page token; the catch below clears
	    // the token, so any exception ends the loop.
	    do { try {
	    	ArrayList<File> fl=(ArrayList<File>) files.getItems();
	    	if (fl.size()==0) {
	    		hideProgress();
    			runOnUiThread(new Runnable() { public void run() {
    	        	MsgBox.msg(SharingActivity.this, getString(R.string.found_no_sync_file_in_google_drive));
    			}});
	    		return false;
	    	}
	    	if (fl.size()>1) {
	    		hideProgress();
    			runOnUiThread(new Runnable() { public void run() {
    	        	MsgBox.msg(SharingActivity.this, getString(R.string.several_bbsync_bin_files));
    			}});
	    		return false;	    		
	    	}
	    	for (File f:fl) {
	    		Bitmap b=null; 
	    		String useremail="";
	    		boolean useraut=false;
	    		// Only the first owner is used (see the break below); useraut and useremail keep
	    		// that owner's values for the permission list.
	    		for (User u:f.getOwners()) {
	    			useraut=u.getIsAuthenticatedUser();
			    	useremail=u.getEmailAddress();
	    			User.Picture p=u.getPicture();
	    			// Any failure while downloading or saving the picture is swallowed; b then
	    			// stays null and the image view keeps its current image.
	    			if (p!=null) try (InputStream in=new URL(p.getUrl()).openConnection().getInputStream()) {
				    	b=BitmapFactory.decodeStream(in);
				    	if (Util.loadBitmap(SharingActivity.this, PROFILE_PHOTO)==null)
				    		Util.saveBitmap(SharingActivity.this, b, PROFILE_PHOTO);
				    	if (PrefHelper.readPref(PREF_GOOGLE_ACCOUNT_NAME,SharingActivity.this)==null)
				    		PrefHelper.writePref(PREF_GOOGLE_ACCOUNT_NAME,u.getDisplayName(),SharingActivity.this);
				    	
	    			} catch (Exception e) {}
	    			// Final copies, because the UI runnable can only capture final locals.
	    			final User user=u; final Bitmap bm=b; final File fil=f;
	    			runOnUiThread(new Runnable() { public void run() { try {
	    				TextView tv=(TextView)findViewById(R.id.textViewPerson);
	    				tv.setText(user.getDisplayName());
	    				tv.setVisibility(View.VISIBLE);

				    	tv=(TextView)findViewById(R.id.textViewEmail);
	    				tv.setText(user.getEmailAddress());
	    				tv.setVisibility(View.VISIBLE);
			    		
	    				ImageView img=(ImageView)findViewById(R.id.imageView);
	    				if (bm!=null) img.setImageBitmap(bm);
	    				img.setVisibility(View.VISIBLE);		    		
	    				findViewById(R.id.textViewOwnerTitle).setVisibility(View.VISIBLE);		    		

	    				Button button=(Button)findViewById(R.id.buttonAdd);
	    				button.setVisibility(View.VISIBLE);
			    		findViewById(R.id.textAddHint).setVisibility(View.VISIBLE);
			    		findViewById(R.id.sep1).setVisibility(View.VISIBLE);
			    	
	    				// Only an authenticated owner gets a working add button; for other users
	    				// it is shown but disabled.
	    				if (!user.getIsAuthenticatedUser()) button.setEnabled(false);
	    				else button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
	    				    
	    					final EditText input = new EditText(SharingActivity.this);
		        			LinearLayout l=new LinearLayout(SharingActivity.this);
		        			l.setOrientation(LinearLayout.VERTICAL);
		        			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams
		        			(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        			lp.setMargins(16, 16, 16, 16);
		        			l.setPadding(16, 16, 16, 16);
		        			l.addView(input,lp);
		        			new AlertDialog.Builder(SharingActivity.this)
		            			.setTitle(R.string.share_sync_file_)
		            			.setMessage(R.string.gmail_address_of_the_new_editor)
								.setView(l)
		            			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		            			{ @Override public void onClick(DialogInterface dialog, int which) {
		            				// The trimmed address is granted the writer role as a
		            				// user-type permission, then restart reloads the screen.
		            				final String value = input.getText().toString().trim();
		            				new Thread(new Runnable() { @Override public void run() { try {
		            					Permission newPermission = 
		            							new Permission();
		            					newPermission.setValue(value);
		            					newPermission.setType("user");
		            					newPermission.setRole("writer");
		            					mService.permissions().insert(fil.getId(), newPermission).execute();
		            					restart();
		            				} catch (Exception e) { showToast(e.getMessage()); } }} ).start();
		            			} })
		            			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
		            			{ @Override public void onClick(DialogInterface dialog, int which) { }})
		            			.show();
	    				}});
	    			} catch (Exception e) {
				    	if (e.getMessage()!=null) 
				    		{ Log.e("TorteRia", e.getMessage()); showToast(e.getMessage()); }
				    	else showToast(getString(R.string.found_no_sync_file_in_google_drive));						
	    			}}});
	    			break; // only the first owner is shown
	    		} // end for (User u:f.getOwners())

			    // The permissions are fetched on this worker thread, after the owner's UI update
			    // has been posted.
			    PermissionList perms =mService.permissions().list(f.getId()).execute();
	    		ArrayList<Permission> pl=
	    				(ArrayList<Permission>) perms.getItems();
	    		// Five fixed view slots; cnt indexes them and the cnt>4 check below stops after
	    		// five, so any further permissions are not shown.
	    		final int[] uids={ R.id.textViewPerson1, R.id.textViewPerson2, R.id.textViewPerson3, R.id.textViewPerson4, R.id.textViewPerson5 };
	    		final int[] eids={ R.id.textViewEmail1, R.id.textViewEmail2, R.id.textViewEmail3, R.id.textViewEmail4, R.id.textViewEmail5 };
	    		final int[] iids={ R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4, R.id.imageView5 };
	    		final int[] did={ R.id.buttonDel1, R.id.buttonDel2, R.id.buttonDel3, R.id.buttonDel4, R.id.buttonDel5 };
	    		int cnt=0;
	    		for (final Permission p:pl) { if (cnt>4) break;
	    			// Skips the owner's own permission by e-mail, without using a slot; for
	    			// permissions [owner, A, B], A goes to slot 0 and B to slot 1.
	    			if (useremail.equals(p.getEmailAddress())) continue;
	    			Bitmap b2;
	    			// Any exception while fetching the photo leaves b2 null.
	    			try (InputStream in=new URL(p.getPhotoLink()).openConnection().getInputStream()) {
	    				b2=BitmapFactory.decodeStream(in);
	    			} catch (Exception e) { b2=null; }
	    			final Bitmap finalb2=b2;
					// position takes cnt before the increment, so each posted runnable keeps its
					// own slot index.
					final int position=cnt++; final File finalf=f; final boolean finaluseraut=useraut;
				    runOnUiThread(new Runnable() { public void run() { try {
				    	findViewById(R.id.textViewPermTitle).setVisibility(View.VISIBLE);
				    	TextView tv=(TextView)findViewById(uids[position]);
				    	tv.setText(p.getName());
				    	tv.setVisibility(View.VISIBLE);

				    	tv=(TextView)findViewById(eids[position]);
				    	tv.setText(p.getEmailAddress());
				    	tv.setVisibility(View.VISIBLE);
				        
				    	ImageView img=(ImageView)findViewById(iids[position]);
		    			if (finalb2!=null) img.setImageBitmap(finalb2);
		    			img.setVisibility(View.VISIBLE);	
	
		    			Button b=(Button)findViewById(did[position]);
		    			b.setVisibility(View.VISIBLE);
		    			// Revoke buttons work only when the owner is the authenticated user.
		    			if (!finaluseraut) b.setEnabled(false);
		    			else b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
		    			    MsgBox.ask(SharingActivity.this, 
		    			    		getString(R.string.really_revoke_access_), 
		    			    		getString(android.R.string.yes), 
		    			    		getString(android.R.string.no), new Runnable() { public void run() {
		    			    			new Thread(new Runnable() { @Override public void run() { try {
		    			            			// Deletes by permission id, then restarts so the
		    			            			// slots are rebuilt.
		    			            			mService.permissions().delete(finalf.getId(), p.getId()).execute();
		    		            			    restart();
		    		            		} catch (Exception e) { showToast(e.getMessage()); } }} ).start();
		    			    		}}, null);
		    			}});
				    } catch (Exception e) {
						if (e.getMessage()!=null) 
							{ Log.e("TorteRia", e.getMessage()); showToast(e.getMessage()); }
						else showToast(getString(R.string.found_no_sync_file_in_google_drive));						
		    		}}});
	    		}
	    	} // end for (File f:fl)
	    	hideProgress();
	    	// Copies the next page token into the request, which drives the loop condition.
	    	request.setPageToken(files.getNextPageToken());
	    } catch (Exception e) { 
	    	// Clearing the token makes the while test fail, ending the loop.
	    	request.setPageToken(null);
	    	hideProgress();
			syncRunning =false;
	    	if (e.getMessage()!=null) 
	    		{ Log.e("TorteRia", e.getMessage()); showToast(e.getMessage()); }
	    	else showToast(getString(R.string.found_no_sync_file_in_google_drive));
	    }} while (request.getPageToken() != null && request.getPageToken().length() > 0);
	    return false;
	}

	/////////////////////
	public void restart()
	/////////////////////
	{
		// Relaunches with the same intent and no animation; finish comes before startActivity so
		// only the new instance remains.
		Intent intent = getIntent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    finish();
	    startActivity(intent);
	}
	
	////////////////////////////////////////////////////////////
	@Override public boolean onCreateOptionsMenu(Menu menu) 
	////////////////////////////////////////////////////////////
	{   getMenuInflater().inflate(R.menu.sharing, menu); return true;   }

	////////////////////////////////////////////////////////////////////
	@Override public boolean onOptionsItemSelected(MenuItem item)
	////////////////////////////////////////////////////////////////////
	{	if (item.getItemId() == android.R.id.home) finish();
		// Returns true for every item; only the home item does anything, which is to close the
		// activity.
		return true;
	}

	///////////////////////////////////////////////
	public void showProgress(final String message) 
	///////////////////////////////////////////////
	{ runOnUiThread(new Runnable() { public void run() {
		// Created once on the UI thread; it keeps the screen on while shown.
		if (mProgressDialog==null) mProgressDialog=new ProgressDialog(SharingActivity.this);
		mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mProgressDialog.setMessage(message); mProgressDialog.show(); }}); }

	////////////////////////////
	public void hideProgress()
	////////////////////////////
	{ runOnUiThread(new Runnable() { public void run() { try {
			// Any exception from dismiss, such as a dialog that is still null, is only logged.
			mProgressDialog.dismiss(); } catch (Exception e) {
		    	if (e.getMessage()!=null) Log.e("TorteRia", e.getMessage());
			}
	}}); }

	///////////////////////////////////
	public void showToast(String toast)
	///////////////////////////////////
	{ final String tst=toast;
		runOnUiThread(new Runnable() { public void run() { 
			// Long toast, centred on screen.
			Toast mToast=Toast.makeText(SharingActivity.this, tst, Toast.LENGTH_LONG);  
			mToast.setGravity(Gravity.CENTER, 0, 0); mToast.show(); }}); }

}
