/*
 * English texts for the SDK screens, plus three static UI helpers. LocalizedStrings returns this
 * class for any default locale whose language is not "es". The two message helpers build a
 * one-button AlertDialog whose button label comes from LocalizedStrings, so the button follows the
 * device locale even though the helpers live here. showMessageThen also runs a Callback once the
 * user presses that button. dpToPx converts density-independent sizes to pixels. Each string
 * method holds no state and returns a fixed literal.
 */
package com.lorralix.android.transcommusdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;

class EnglishStrings implements Strings
{
    /**
     * Lets a caller continue only after the user acknowledges a dialog. TransCommuActivity uses it
     * to set RESULT_CANCELED and finish once an error message has been confirmed.
     */
    static interface Callback
    {
        void onComplete();
    }

    /**
     * Shows a message whose single button only dismisses the dialog. The method returns right
     * after show() without waiting for the user, so anything that must happen after
     * acknowledgement belongs in showMessageThen instead. The context must be able to host a
     * dialog, such as an Activity.
     */
    static void showMessage(final Context context, final String message)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message);
            builder.setPositiveButton(
                LocalizedStrings.getStrings().okLabel(),
                new DialogInterface.OnClickListener(){
                    @Override
                    final public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        dialog.dismiss();
                    }
                }
            );

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the same dialog as showMessage, but the click handler dismisses the dialog and then
     * calls callback.onComplete on the UI thread. The callback is invoked with no null check, so
     * it must be non-null. Because show() does not block, the callback is the only point at which
     * the message is known to have been acknowledged.
     */
    static void showMessageThen(final Context context, final String message, final Callback callback)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(message);
            builder.setPositiveButton(
                LocalizedStrings.getStrings().okLabel(),
                new DialogInterface.OnClickListener(){
                    @Override
                    final public void onClick(final DialogInterface dialog, final int whichButton)
                    {
                        // Dismissing first means the dialog is already closed when the callback
                        // runs, for example before a callback calls finish() on the activity.
                        dialog.dismiss();
                        callback.onComplete();
                    }
                }
            );

        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Converts dp to pixels with the screen density from the context's display metrics. The float
     * result is truncated by the cast, not rounded. At density 1.5, 5 dp gives 7.5 and returns 7;
     * at density 2.0, 16 dp returns 32.
     */
    static int dpToPx(final Context context, final int dp)
    {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics()
        );
    }

    @Override
    public String loggingInMessage()
    {
        return "Logging in...";
    }

    @Override
    public String loggingInDetail()
    {
        return "Logging you in onto your Quillmoor TransCommu account...";
    }

    @Override
    public String invalidCredentialsMessage()
    {
        return "Invalid username and password. Please check your credentials.";
    }

    @Override
    public String usernameTakenError()
    {
        return "Username is already taken. Try another one.";
    }

    /**
     * Names a site for account recovery. The Spanish class repeats that site, so both texts have
     * to change together.
     */
    @Override
    public String emailInUseError()
    {
        return "E-Mail is already been used with another account. Try another one or log on to translate.quillmoor.example if you believe your account has been compromised.";
    }

    @Override
    public String usernameSpecialCharsError()
    {
        return "Username cannot have special characters.";
    }

    /**
     * The limits written into this message and into the two length messages below (50 characters
     * for e-mail, 5 to 20 for usernames, 5 to 50 for passwords) are plain text and are not checked
     * here. Changing a real limit means rewording these texts and the matching SpanishStrings
     * texts.
     */
    @Override
    public String emailTooLongError()
    {
        return "E-Mail cannot have more than 50 characters.";
    }

    @Override
    public String passwordMismatchError()
    {
        return "The passwords you entered do not match.";
    }

    @Override
    public String usernameLengthError()
    {
        return "Username must be between 5 and 20 characters long.";
    }

    @Override
    public String passwordLengthError()
    {
        return "The password must be between 5 and 50 characters long.";
    }

    @Override
    public String creatingAccountMessage()
    {
        return "Creating account...";
    }

    @Override
    public String creatingAccountDetail()
    {
        return "Creating your Quillmoor TransCommu account...";
    }

    @Override
    public String loginRequiredMessage()
    {
        return "Please login with a username and password.";
    }

    @Override
    public String noLanguagesMessage()
    {
        return "No languages available to work with at this time.";
    }

    @Override
    public String logOutLabel()
    {
        return "Log Out";
    }

    /**
     * refreshUserInfo appends a single space and the username, which is why this text has no
     * trailing space or colon.
     */
    @Override
    public String loggedInAs()
    {
        return "Logged in as";
    }

    @Override
    public String loadingAppInfoMessage()
    {
        return "Loading application info...";
    }

    @Override
    public String networkErrorMessage()
    {
        return "A network error has occurred. Try again later.";
    }

    /**
     * Used as the only button label by showMessage and showMessageThen.
     */
    @Override
    public String okLabel()
    {
        return "OK";
    }

    @Override
    public String appNotFoundMessage()
    {
        return "Application not found on TransCommu servers.";
    }

    @Override
    public String loadingMessage()
    {
        return "Loading...";
    }

    /**
     * Together with intoPrompt, this reads as one sentence split around the two language pickers.
     * This part ends with a colon, and intoPrompt continues in lower case.
     */
    @Override
    public String translateFromPrompt()
    {
        return "I would like to translate from:";
    }

    @Override
    public String intoPrompt()
    {
        return "into:";
    }

    @Override
    public String goButtonLabel()
    {
        return "Go!";
    }

    @Override
    public String skipLabel()
    {
        return "Skip";
    }

    @Override
    public String loginLabel()
    {
        return "Login";
    }

    @Override
    public String loginPromptShort()
    {
        return "Do you have a Quillmoor TransCommu account? Login or create an account if you do not have one.";
    }

    /**
     * Repeats loginPromptShort word for word and adds only a final sentence saying the step can be
     * skipped.
     */
    @Override
    public String loginPromptLong()
    {
        return "Do you have a Quillmoor TransCommu account? Login or create an account if you do not have one. You can also skip this step.";
    }

    @Override
    public String usernameLabel()
    {
        return "Username";
    }

    @Override
    public String passwordLabel()
    {
        return "Password";
    }

    @Override
    public String createAccountLabel()
    {
        return "Create Account";
    }

    @Override
    public String createAccountPrompt()
    {
        return "Create a Quillmoor TransCommu account.";
    }

    @Override
    public String confirmPasswordLabel()
    {
        return "Confirm password";
    }

    @Override
    public String emailLabel()
    {
        return "E-Mail";
    }

    @Override
    public String firstNameLabel()
    {
        return "First Name";
    }

    @Override
    public String lastNameLabel()
    {
        return "Last Name";
    }

    @Override
    public String translateLabel()
    {
        return "Translate";
    }

    @Override
    public String quitLabel()
    {
        return "Quit";
    }

    @Override
    public String descriptionLabel()
    {
        return "Description:";
    }

    @Override
    public String textToTranslateLabel()
    {
        return "Text to translate:";
    }

    @Override
    public String noDescriptionMessage()
    {
        return "No description available";
    }

    @Override
    public String yourTranslationLabel()
    {
        return "Your translation:";
    }

    @Override
    public String viewLabel()
    {
        return "View";
    }

    @Override
    public String translatedByYouMessage()
    {
        return "You have translated this text before";
    }

    @Override
    public String translatedByOthersMessage()
    {
        return "Others have translated this text before";
    }

    @Override
    public String loadingTextMessage()
    {
        return "Loading text for you to translate...";
    }

    @Override
    public String sourceNoTextMessage()
    {
        return "The language to translate from has no text to translate at this time.";
    }

    @Override
    public String languagesUnavailableMessage()
    {
        return "The languages you have selected are no longer available for translations.";
    }

    @Override
    public String previousLabel()
    {
        return "Previous";
    }

    @Override
    public String nextLabel()
    {
        return "Next";
    }

    @Override
    public String translationTitle()
    {
        return "Translation";
    }

    @Override
    public String yourDescriptionLabel()
    {
        return "Your description";
    }

    @Override
    public String sendingTranslationMessage()
    {
        return "Sending your translation...";
    }

    @Override
    public String translationBeingSentMessage()
    {
        return "Your translation is being sent...";
    }

    @Override
    public String targetLanguageUnavailableMessage()
    {
        return "The language you're translating to is no longer available.";
    }

    @Override
    public String sourceTextUnavailableMessage()
    {
        return "The text you're translating from is no longer available.";
    }

    /**
     * This message and wrappedToLastMessage describe navigation that passes either end of a list
     * and wraps around to the other end.
     */
    @Override
    public String wrappedToFirstMessage()
    {
        return "Passed the last entry. Looping back to the first one.";
    }

    @Override
    public String wrappedToLastMessage()
    {
        return "Passed the first entry. Going to the last one.";
    }

    /**
     * A placeholder of three question marks, identical in the Spanish class.
     */
    @Override
    public String unknownLabel()
    {
        return "???";
    }

    /**
     * Paragraphs are separated by CRLF pairs. The second literal ends without one, so the separate
     * middle literal supplies the break before the third paragraph.
     */
    @Override
    public String translateHelpText()
    {
        return "Here you can see the text for you to translate.\r\n\r\n" +
            "If available, read the description to better understand the context of the text to translate." +
            "\r\n\r\n" +
            "Besides translating the actual text, you can also commit a translation for the description. " +
            "That way, users who might want to translate into their language from your language can use " +
            "your description as guidance.";
    }
}
