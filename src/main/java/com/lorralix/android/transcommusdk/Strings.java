/*
 * Declares every user-visible text of the SDK's code-built screens as a no-argument method.
 * Screens fetch an instance through LocalizedStrings.getStrings() and read their labels, prompts
 * and messages from it instead of holding literals. A method added here needs a body in each class
 * that implements the interface.
 */
package com.lorralix.android.transcommusdk;

/**
 * The texts of the SDK's screens, one method per text; EnglishStrings and SpanishStrings implement it.
 */
interface Strings
{
    String loggingInMessage();
    String loggingInDetail();
    String invalidCredentialsMessage();
    /**
     * Login and create-account errors each get their own method, chosen by LoginActivity from the
     * exception caught or the failed local check.
     */
    String usernameTakenError();
    String emailInUseError();
    String usernameSpecialCharsError();
    String emailTooLongError();
    String passwordMismatchError();
    String usernameLengthError();
    String passwordLengthError();
    String creatingAccountMessage();
    String creatingAccountDetail();
    String loginRequiredMessage();
    String noLanguagesMessage();
    String logOutLabel();
    String loggedInAs();
    String loadingAppInfoMessage();
    String networkErrorMessage();
    String okLabel();
    String appNotFoundMessage();
    String loadingMessage();
    String translateFromPrompt();
    String intoPrompt();
    String goButtonLabel();
    String skipLabel();
    String loginLabel();
    /**
     * LoginActivity shows the short prompt for every login reason except 2, which gets the long
     * one.
     */
    String loginPromptShort();
    String loginPromptLong();
    String usernameLabel();
    String passwordLabel();
    String createAccountLabel();
    String createAccountPrompt();
    String confirmPasswordLabel();
    String emailLabel();
    String firstNameLabel();
    String lastNameLabel();
    String translateLabel();
    String quitLabel();
    String descriptionLabel();
    String textToTranslateLabel();
    String noDescriptionMessage();
    String yourTranslationLabel();
    String viewLabel();
    String translatedByYouMessage();
    String translatedByOthersMessage();
    String loadingTextMessage();
    String sourceNoTextMessage();
    String languagesUnavailableMessage();
    String previousLabel();
    String nextLabel();
    String translationTitle();
    String yourDescriptionLabel();
    String sendingTranslationMessage();
    String translationBeingSentMessage();
    String targetLanguageUnavailableMessage();
    String sourceTextUnavailableMessage();
    String wrappedToFirstMessage();
    String wrappedToLastMessage();
    /**
     * TranslateLayout uses this text as the label of the help button (id 20).
     */
    String unknownLabel();
    String translateHelpText();
}
