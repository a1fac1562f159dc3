/*
 * Shows a login form above a create-account form, both built in one vertical LinearLayout inside a
 * ScrollView, and returns a result to the activity that started it. Login and Create Account each
 * check their input on the main thread, show a ProgressDialog, then call TransCommuClient on a new
 * thread. The worker never touches views itself; it posts its outcome through a Handler made on
 * the main thread, so dismissing the dialog, showing messages and finishing all happen there. On
 * success loggedIn stores the credentials and finishes with RESULT_OK; after a caught failure the
 * form stays open for another try.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorralix.android.transcommusdk.storage.TransCommuStorage;
import com.lorralix.java.transcommusdk.TransCommuClient;
import com.lorralix.java.transcommusdk.exceptions.EmailTakenException;
import com.lorralix.java.transcommusdk.exceptions.InvalidCredentialsException;
import com.lorralix.java.transcommusdk.exceptions.InvalidDataException;
import com.lorralix.java.transcommusdk.exceptions.UsernameTakenException;

import java.io.IOException;

/**
 * Log in to a TransCommu account, or create one, and keep the credentials in TransCommuStorage.
 * The int extra "LoginReason": 1 an account is required, 2 the user may skip (result 1), 3 log in from the
 * translate screen. Results: RESULT_OK when logged in, 1 when skipped, RESULT_CANCELED on Quit or Back.
 * Views (built in code): prompt 1, username 2, password 3, Login 4, Skip 5 (reason 2 only), Quit 6;
 * create account: prompt 7, username 8, password 9, confirm password 10, e-mail 11, first name 12,
 * last name 13, Create Account 14.
 */
public final class LoginActivity extends Activity
{
    /**
     * Read once in onCreate; when the extra is absent the reason defaults to 1.
     */
    public static final String LOGIN_REASON_EXTRA = "LoginReason";
    /**
     * Android defines RESULT_FIRST_USER as 1, which is the "skipped" result named in the class
     * comment.
     */
    public static final int RESULT_SKIPPED = Activity.RESULT_FIRST_USER;

    /**
     * Container that addText, addInput and addButton append to, so views appear in call order; it
     * must be set before any of them runs.
     */
    private LinearLayout root;
    /**
     * The first two inputs are read by login, the rest by createAccount.
     */
    EditText usernameInput;
    EditText passwordInput;
    EditText newUsernameInput;
    EditText newPasswordInput;
    EditText confirmPasswordInput;
    EditText emailInput;
    EditText firstNameInput;
    EditText lastNameInput;

    @Override
    protected final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Strings strings = LocalizedStrings.getStrings();
        // Reasons 1 and 3 get the same treatment in this method: the short prompt and a hidden
        // Skip. Only 2 changes either.
        final int reason = this.getIntent().getIntExtra(LOGIN_REASON_EXTRA, 1);
        final int padding = EnglishStrings.dpToPx(this, 16);

        this.root = new LinearLayout(this);
        this.root.setOrientation(LinearLayout.VERTICAL);
        this.root.setPadding(padding, padding, padding, padding);

        this.addText(1, reason == 2 ? strings.loginPromptLong() : strings.loginPromptShort());
        this.usernameInput = this.addInput(2, strings.usernameLabel(), InputType.TYPE_CLASS_TEXT);
        this.passwordInput = this.addInput(3, strings.passwordLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.addButton(4, strings.loginLabel()).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                login();
            }
        });
        final Button skipButton = this.addButton(5, strings.skipLabel());
        // With reason 2 the user sees Skip; for any other value it takes no space.
        skipButton.setVisibility(reason == 2 ? View.VISIBLE : View.GONE);
        skipButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // Nothing is stored when skipping; the caller only gets RESULT_SKIPPED.
                setResult(RESULT_SKIPPED);
                finish();
            }
        });
        this.addButton(6, strings.quitLabel()).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                // Same result as leaving with Back, so a caller cannot tell Quit from Back.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        final TextView createAccountPrompt = this.addText(7, strings.createAccountPrompt());
        // Top padding separates the create-account section from the login buttons.
        createAccountPrompt.setPadding(0, padding, 0, 0);
        this.newUsernameInput = this.addInput(8, strings.usernameLabel(), InputType.TYPE_CLASS_TEXT);
        this.newPasswordInput = this.addInput(9, strings.passwordLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.confirmPasswordInput = this.addInput(10, strings.confirmPasswordLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        this.emailInput = this.addInput(11, strings.emailLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.firstNameInput = this.addInput(12, strings.firstNameLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        this.lastNameInput = this.addInput(13, strings.lastNameLabel(), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        this.addButton(14, strings.createAccountLabel()).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(final View v)
            {
                createAccount();
            }
        });

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(this.root);
        this.setContentView(scrollView);
    }

    final void login()
    {
        final Strings strings = LocalizedStrings.getStrings();
        final String username = this.usernameInput.getText().toString();
        final String password = this.passwordInput.getText().toString();
        // Only empty fields are refused here; a username made of spaces is sent to the server.
        if(username.length() == 0 || password.length() == 0){
            EnglishStrings.showMessage(this, strings.loginRequiredMessage());
            return;
        }

        // The dialog is dismissed by showLoggedIn or showError, one of which the worker posts for
        // each outcome it catches.
        final ProgressDialog dialog = ProgressDialog.show(this, strings.loggingInMessage(), strings.loggingInDetail());
        // A Handler made here binds to the main thread's looper, so work posted from the worker
        // runs on the UI thread.
        final Handler handler = new Handler();
        // Android forbids network I/O on the main thread, so the call runs on its own thread.
        new Thread(new Runnable(){
            public final void run()
            {
                try {
                    // The application code is null because login does not need it. The returned
                    // User is discarded; only the absence of an exception matters.
                    new TransCommuClient(null).login(username, password);
                    // Stores the typed credentials, not anything from the server's answer.
                    showLoggedIn(handler, dialog, username, password);
                } catch (final IOException ex) {
                    showError(handler, dialog, strings.networkErrorMessage());
                } catch (final InvalidCredentialsException ex) {
                    showError(handler, dialog, strings.invalidCredentialsMessage());
                }
            }
        }).start();
    }

    final void createAccount()
    {
        final Strings strings = LocalizedStrings.getStrings();
        final String username = this.newUsernameInput.getText().toString();
        final String password = this.newPasswordInput.getText().toString();
        final String email = this.emailInput.getText().toString();
        final String firstName = this.firstNameInput.getText().toString();
        final String lastName = this.lastNameInput.getText().toString();

        // Checks run in order and only the first failure is shown; e.g. "ab#" (3 chars) reports
        // the length error, not the special-characters one.
        String error = null;
        // Length must be 5 to 20 inclusive: "user1" passes, a 21-character name fails.
        if(username.length() < 5 || username.length() > 20){
            error = strings.usernameLengthError();
        } else if(!username.matches("[A-Za-z0-9]+")){
            error = strings.usernameSpecialCharsError();
        } else if(password.length() < 5 || password.length() > 50){
            error = strings.passwordLengthError();
        } else if(!password.equals(this.confirmPasswordInput.getText().toString())){
            error = strings.passwordMismatchError();
        } else if(email.length() > 50){
            error = strings.emailTooLongError();
        }
        if(error != null){
            EnglishStrings.showMessage(this, error);
            return;
        }

        final ProgressDialog dialog = ProgressDialog.show(this, strings.creatingAccountMessage(), strings.creatingAccountDetail());
        final Handler handler = new Handler();
        new Thread(new Runnable(){
            public final void run()
            {
                try {
                    // createUser also sets credentials on its own client, but that client is
                    // dropped; only showLoggedIn carries them on.
                    new TransCommuClient(null).createUser(username, password, email, firstName, lastName);
                    showLoggedIn(handler, dialog, username, password);
                } catch (final IOException ex) {
                    showError(handler, dialog, strings.networkErrorMessage());
                } catch (final UsernameTakenException ex) {
                    showError(handler, dialog, strings.usernameTakenError());
                } catch (final EmailTakenException ex) {
                    showError(handler, dialog, strings.emailInUseError());
                } catch (final InvalidDataException ex) {
                    // InvalidDataException is unchecked but is caught here, and the server's
                    // message is shown as it came.
                    showError(handler, dialog, ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Runs on the main thread, posted by showLoggedIn. The credentials are saved before finish so
     * they are stored when the caller gets RESULT_OK.
     */
    final void loggedIn(final String username, final String password)
    {
        // Overwrites any credentials already stored.
        new TransCommuStorage(this).setUserCredentials(username, password);
        this.setResult(RESULT_OK);
        this.finish();
    }

    private void showLoggedIn(final Handler handler, final ProgressDialog dialog, final String username, final String password)
    {
        // Posting moves the dismiss and the finish from the worker thread onto the UI thread.
        handler.post(new Runnable(){
            public final void run()
            {
                dialog.dismiss();
                loggedIn(username, password);
            }
        });
    }

    private void showError(final Handler handler, final ProgressDialog dialog, final String message)
    {
        // Like showLoggedIn, but the activity stays open after the message so the user can correct
        // the input.
        handler.post(new Runnable(){
            public final void run()
            {
                dialog.dismiss();
                EnglishStrings.showMessage(LoginActivity.this, message);
            }
        });
    }

    private TextView addText(final int id, final String text)
    {
        final TextView textView = TranslateLayout.text(this, id, text);
        this.root.addView(textView);
        return textView;
    }

    /**
     * Sets the id, hint and input type, then appends the field to root, like addText and
     * addButton.
     */
    private EditText addInput(final int id, final String hint, final int inputType)
    {
        final EditText input = new EditText(this);
        input.setId(id);
        input.setHint(hint);
        // The class TEXT is ORed with one variation or flag, e.g. TEXT with VARIATION_PASSWORD
        // masks the characters.
        input.setInputType(inputType);
        this.root.addView(input);
        return input;
    }

    private Button addButton(final int id, final String label)
    {
        final Button button = TranslateLayout.button(this, id, label);
        this.root.addView(button);
        return button;
    }
}
