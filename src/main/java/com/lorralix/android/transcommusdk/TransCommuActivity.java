/*
 * Entry screen that loads the application named by the ApplicationCode extra, lets the user choose
 * a source and a target language, and opens TranslateActivity with the chosen translation ids.
 * onCreate builds the layout and wires the buttons. It then starts a background thread that
 * fetches the application and posts the outcome back through a Handler, either filling both
 * spinners or showing an error dialog that cancels the activity. Pressing Go with no stored
 * credentials goes through LoginActivity first, and onActivityResult continues once login succeeds
 * or is skipped. onResume re-reads stored credentials so the user panel reflects logins and
 * logouts.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorralix.android.transcommusdk.storage.TransCommuStorage;
import com.lorralix.android.transcommusdk.storage.UserCredentialsEntry;
import com.lorralix.java.transcommusdk.TransCommuClient;
import com.lorralix.java.transcommusdk.exceptions.AppNotFoundException;
import com.lorralix.java.transcommusdk.models.Application;
import com.lorralix.java.transcommusdk.models.Translation;

import java.io.IOException;

public final class TransCommuActivity extends Activity
{
    /**
     * Key of the required string extra. onCreate throws MissingApplicationCodeException when it is
     * absent or empty.
     */
    public static final String APPLICATION_CODE_EXTRA = "ApplicationCode";

    /**
     * The spinners list languages in the same order as the application's source and target arrays.
     * startTranslation relies on that order to map a selected position back to a translation.
     */
    Spinner sourceSpinner;
    Spinner targetSpinner;
    private Button logoutButton;
    private Button goButton;
    private TextView loggedInText;
    private View userPanel;
    /**
     * application is assigned on the loader thread and stays null until the fetch succeeds.
     * credentials is null when no user is stored, and refreshUserInfo keeps it current.
     */
    TransCommuStorage storage;
    Application application;
    UserCredentialsEntry credentials;

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.storage = new TransCommuStorage(this);
        this.setContentView(new ActivityLayout(this).build());
        // The views built by ActivityLayout must carry these ids. findViewById returns null for a
        // missing id, and the listener setup below would then fail.
        this.sourceSpinner = (Spinner)this.findViewById(2);
        this.targetSpinner = (Spinner)this.findViewById(4);
        this.logoutButton = (Button)this.findViewById(5);
        this.userPanel = this.findViewById(6);
        this.loggedInText = (TextView)this.findViewById(7);
        this.goButton = (Button)this.findViewById(8);

        this.logoutButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // Once the stored credentials are deleted, refreshUserInfo reloads them as null.
                // That hides the user panel and makes the next Go press open the login screen.
                storage.deleteUserCredentials();
                refreshUserInfo();
            }
        });

        this.goButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // credentials holds the result of the last refreshUserInfo call, which onResume
                // and the logout button keep up to date.
                if(credentials == null){
                    Intent intent = new Intent(TransCommuActivity.this, LoginActivity.class);
                    // 1 when an account is required, 2 when anonymous translations are allowed
                    intent.putExtra(LoginActivity.LOGIN_REASON_EXTRA, !application.isAllowingAnonymousTranslations() ? 1 : 2);
                    // Request code 1 marks the login request. onActivityResult goes on to
                    // startTranslation only for this code.
                    startActivityForResult(intent, 1);
                    return;
                }
                startTranslation();
            }
        });

        final String applicationCode = this.getIntent().getStringExtra(APPLICATION_CODE_EXTRA);
        // Both null and "" count as missing. The exception stops onCreate before the progress
        // dialog or the loader thread is created.
        if(applicationCode == null || applicationCode.equals("")){
            throw new MissingApplicationCodeException("No application code found in the intent that started the TransCommu activity");
        }

        // The progress dialog stays up until one of the runnables posted below dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(this, LocalizedStrings.getStrings().loadingMessage(), LocalizedStrings.getStrings().loadingAppInfoMessage());
        // Created on the UI thread inside onCreate, so runnables the loader thread posts to it run
        // on the UI thread, where views and dialogs may be touched.
        final Handler handler = new Handler();
        final Thread loaderThread = new Thread(new Runnable(){
            public final void run()
            {
                // The fetch runs on this separate thread so the network request does not block the
                // UI thread.
                TransCommuClient client = new TransCommuClient(applicationCode);

                try {
                    application = client.getApplication();
                    
                    handler.post(new Runnable(){
                        public final void run()
                        {
                            // With either list empty there is nothing to pick, so the user sees a
                            // message whose button cancels and finishes the activity.
                            if(application.getSourceTranslations().length == 0 || application.getTargetTranslations().length == 0){
                                EnglishStrings.showMessageThen(TransCommuActivity.this, 
                                    LocalizedStrings.getStrings().noLanguagesMessage(), 
                                    new EnglishStrings.Callback(){
                                        @Override
                                        public final void onComplete()
                                        {
                                            setResult(RESULT_CANCELED);
                                            finish();
                                        }
                                    }
                                );
                            }

                            // Each spinner follows its array's order, which keeps selected
                            // positions aligned with the arrays that startTranslation reads.
                            populateSpinner(application.getSourceTranslations(), sourceSpinner);
                            populateSpinner(application.getTargetTranslations(), targetSpinner);
                            dialog.dismiss();
                        }
                    });
                 } catch (final IOException ex) {
                     handler.post(new Runnable(){
                         public final void run()
                         {
                             // Each failure path closes the progress dialog before showing its
                             // message. The message's button then ends the activity with
                             // RESULT_CANCELED, like the empty-language case.
                             dialog.dismiss();
                             EnglishStrings.showMessageThen(TransCommuActivity.this,
                                 LocalizedStrings.getStrings().networkErrorMessage(),
                                 new EnglishStrings.Callback(){
                                     @Override
                                     public final void onComplete()
                                     {
                                         setResult(RESULT_CANCELED);
                                         finish();
                                     }
                                 });
                         }
                     });
                 } catch (AppNotFoundException ex){
                     handler.post(new Runnable(){
                         public final void run()
                         {
                             dialog.dismiss();
                             EnglishStrings.showMessageThen(TransCommuActivity.this,
                                 LocalizedStrings.getStrings().appNotFoundMessage(),
                                 new EnglishStrings.Callback(){
                                     @Override
                                     public final void onComplete()
                                     {
                                         setResult(RESULT_CANCELED);
                                         finish();
                                     }
                                 });
                         }
                     });
                 }
            }
        });

        loaderThread.start();
    }

    final void refreshUserInfo()
    {
        // Reads the stored credentials anew on every call, so a login completed in LoginActivity
        // appears here once this activity resumes.
        this.credentials = this.storage.getUserCredentials();
        if(this.credentials == null){
            this.userPanel.setVisibility(View.GONE);
        } else {
            String username = this.credentials.getUsername();
            // For the username "reader1" under an English locale, this produces "Logged in as
            // reader1".
            this.loggedInText.setText(LocalizedStrings.getStrings().loggedInAs() + " " + username);
            this.userPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A skipped login still proceeds to translation. Any other result code leaves this screen
        // as it is.
        if(requestCode == 1 
            && (resultCode == Activity.RESULT_OK || resultCode == LoginActivity.RESULT_SKIPPED)){
            startTranslation();
        }
    }

    final void startTranslation()
    {
        // Spinner positions map directly to array indices because populateSpinner added one entry
        // per translation in array order. For example, position 2 in the source spinner selects
        // getSourceTranslations()[2].
        int selectedSourceIndex = this.sourceSpinner.getSelectedItemPosition();
        int sourceTranslationId = this.application.getSourceTranslations()[selectedSourceIndex].getTranslationId();
        int selectedTargetIndex = this.targetSpinner.getSelectedItemPosition();
        int targetTranslationId = this.application.getTargetTranslations()[selectedTargetIndex].getTranslationId();
        Intent intent = new Intent(this, TranslateActivity.class);
        intent.putExtra(TranslateActivity.SOURCE_TRANSLATION_ID_EXTRA, sourceTranslationId);
        intent.putExtra(TranslateActivity.TARGET_TRANSLATION_ID_EXTRA, targetTranslationId);
        intent.putExtra(TranslateActivity.APPLICATION_CODE_EXTRA, this.application.getCode());
        // Request code 2 keeps this launch apart from the login request, and onActivityResult acts
        // only on code 1.
        this.startActivityForResult(intent, 2);
    }

    @Override
    protected final void onResume()
    {
        // Refreshing on every resume keeps the panel and credentials current whenever the user
        // returns to this screen, including right after LoginActivity closes.
        this.refreshUserInfo();
        super.onResume();
    }

    /**
     * Builds one display string per translation from its local language name and installs a new
     * adapter, replacing any earlier list. An empty array gives an empty spinner.
     */
    final void populateSpinner(Translation[] translations, Spinner spinner)
    {
        int translationCount = translations.length;
        String[] translationStrings = new String[translationCount];

        for(int i = 0; i < translationCount; i++){
            translationStrings[i] = translations[i].getLocalLanguageName();
        }

        // The platform dropdown item layout serves as the row view for each language name.
        spinner.setAdapter(
            new ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                translationStrings
            )
        );
    }
}
