/*
 * Spanish texts, returned by LocalizedStrings when the default locale's language is "es". Every
 * method is final and returns a fixed literal, so each call yields the same text. Each method
 * overrides one member of Strings and pairs with the same-named method in EnglishStrings. A method
 * added to Strings must be implemented here and in EnglishStrings, or compilation fails.
 */
package com.lorralix.android.transcommusdk;

final class SpanishStrings implements Strings
{
    @Override
    public final String loggingInMessage()
    {
        return "Entrando...";
    }

    @Override
    public final String loggingInDetail()
    {
        return "Entrando a su cuenta Quillmoor TransCommu...";
    }

    @Override
    public final String invalidCredentialsMessage()
    {
        return "Nombre de usuario y contraseña inválidos. Por favor, verifique sus credenciales.";
    }

    @Override
    public final String usernameTakenError()
    {
        return "Nombre de usuario ya está tomado. Intente otro.";
    }

    @Override
    public final String emailInUseError()
    {
        // Names the same recovery site as the English message, so both texts need the same update
        // if the site changes.
        return "Correo electrónico ya está asociado con otra cuenta. Intente con otro correo electrónico o entre a translate.quillmoor.example si piensa que su cuenta ha sido comprometida.";
    }

    @Override
    public final String usernameSpecialCharsError()
    {
        return "Nombre de usuario no puede tener caracteres especiales.";
    }

    @Override
    public final String emailTooLongError()
    {
        // The numbers in this message and in the two length messages below match the English
        // texts. They are only wording, so a change to the real limits means updating both
        // classes.
        return "Correo electrónico no puede tener más de 50 caracteres.";
    }

    @Override
    public final String passwordMismatchError()
    {
        return "Las contraseñas que ha introducido no son iguales.";
    }

    @Override
    public final String usernameLengthError()
    {
        return "El nombre de usuario debe tener entre 5 y 20 caracteres.";
    }

    @Override
    public final String passwordLengthError()
    {
        return "La contraseña debe tener entre 5 y 50 caracteres.";
    }

    @Override
    public final String creatingAccountMessage()
    {
        return "Creando cuenta...";
    }

    @Override
    public final String creatingAccountDetail()
    {
        return "Creando su cuenta Quillmoor TransCommu...";
    }

    @Override
    public final String loginRequiredMessage()
    {
        return "Por favor entre con su nombre de usuario y contraseña.";
    }

    @Override
    public final String noLanguagesMessage()
    {
        return "No hay idiomas con qué trabajar en este momento.";
    }

    /**
     * Returns the same word as quitLabel. The two labels differ only in which method a screen
     * calls.
     */
    @Override
    public final String logOutLabel()
    {
        return "Salir";
    }

    @Override
    public final String loggedInAs()
    {
        // refreshUserInfo follows this prefix with one space and the username, so the text ends
        // without punctuation.
        return "Identificado como";
    }

    @Override
    public final String loadingAppInfoMessage()
    {
        return "Cargando información de aplicación...";
    }

    @Override
    public final String networkErrorMessage()
    {
        return "Un error de conección ha ocurrido. Intente más tarde.";
    }

    /**
     * Becomes the single button label in the dialog helpers of EnglishStrings whenever this class
     * is selected, so Spanish dialogs are confirmed with this word.
     */
    @Override
    public final String okLabel()
    {
        return "Aceptar";
    }

    @Override
    public final String appNotFoundMessage()
    {
        return "Aplicación no encontrada en los servidores de TransCommu.";
    }

    @Override
    public final String loadingMessage()
    {
        return "Cargando...";
    }

    @Override
    public final String translateFromPrompt()
    {
        // This prompt and intoPrompt end in a masculine article ("el", "al"), which fits the
        // language name that follows each one.
        return "Me gustaría traducir desde el:";
    }

    @Override
    public final String intoPrompt()
    {
        return "al:";
    }

    @Override
    public final String goButtonLabel()
    {
        // Opens with the inverted exclamation mark that Spanish punctuation places before an
        // exclamation.
        return "¡Ir!";
    }

    @Override
    public final String skipLabel()
    {
        return "Saltar";
    }

    @Override
    public final String loginLabel()
    {
        return "Entrar";
    }

    @Override
    public final String loginPromptShort()
    {
        return "¿Tiene una cuenta Quillmoor TransCommu? Entre o cree una cuenta si no la tiene.";
    }

    /**
     * Repeats loginPromptShort and adds only one sentence saying the step can be skipped.
     */
    @Override
    public final String loginPromptLong()
    {
        return "¿Tiene una cuenta Quillmoor TransCommu? Entre o cree una cuenta si no la tiene. También puede saltarse este paso.";
    }

    @Override
    public final String usernameLabel()
    {
        return "Numbre de Usuario";
    }

    @Override
    public final String passwordLabel()
    {
        return "Contraseña";
    }

    @Override
    public final String createAccountLabel()
    {
        return "Crear Cuenta";
    }

    @Override
    public final String createAccountPrompt()
    {
        return "Crear cuenta Quillmoor TransCommu.";
    }

    @Override
    public final String confirmPasswordLabel()
    {
        return "Confirmar contraseña";
    }

    @Override
    public final String emailLabel()
    {
        return "Correo electrónico";
    }

    @Override
    public final String firstNameLabel()
    {
        return "Nombre";
    }

    @Override
    public final String lastNameLabel()
    {
        return "Apellido";
    }

    @Override
    public final String translateLabel()
    {
        return "Traducir";
    }

    @Override
    public final String quitLabel()
    {
        return "Salir";
    }

    @Override
    public final String descriptionLabel()
    {
        return "Descripción:";
    }

    @Override
    public final String textToTranslateLabel()
    {
        return "Texto a traducir:";
    }

    @Override
    public final String noDescriptionMessage()
    {
        return "No hay descripción disponible";
    }

    @Override
    public final String yourTranslationLabel()
    {
        return "Su traducción:";
    }

    @Override
    public final String viewLabel()
    {
        return "Ver";
    }

    /**
     * Pairs with translatedByOthersMessage. The two differ only in whether the current user or
     * other users translated the text.
     */
    @Override
    public final String translatedByYouMessage()
    {
        return "Usted ha traducido este texto en el pasado";
    }

    @Override
    public final String translatedByOthersMessage()
    {
        return "Otros han traducido este texto en el pasado";
    }

    @Override
    public final String loadingTextMessage()
    {
        return "Cargando texto ha traducir...";
    }

    @Override
    public final String sourceNoTextMessage()
    {
        return "El idioma del que se va a traducir no tiene texto a traducir en estos momentos.";
    }

    @Override
    public final String languagesUnavailableMessage()
    {
        return "Los idiomas que ha seleccionado ya no están disponibles para traducciones.";
    }

    @Override
    public final String previousLabel()
    {
        return "Anterior";
    }

    @Override
    public final String nextLabel()
    {
        return "Siguiente";
    }

    @Override
    public final String translationTitle()
    {
        return "Traducción";
    }

    @Override
    public final String yourDescriptionLabel()
    {
        return "Su descripción";
    }

    @Override
    public final String sendingTranslationMessage()
    {
        return "Enviando su traducción...";
    }

    @Override
    public final String translationBeingSentMessage()
    {
        return "Su traducción está siendo enviada...";
    }

    @Override
    public final String targetLanguageUnavailableMessage()
    {
        return "El idioma al que está traduciendo ya no está disponible.";
    }

    @Override
    public final String sourceTextUnavailableMessage()
    {
        return "El texto del que está traduciendo ya no está disponible.";
    }

    /**
     * This message and wrappedToLastMessage report moving past the last or first entry and
     * wrapping to the opposite end.
     */
    @Override
    public final String wrappedToFirstMessage()
    {
        return "Pasada la última entrada. Volviendo a la primera.";
    }

    @Override
    public final String wrappedToLastMessage()
    {
        return "Pasada la primera entrada. Iendo a la última.";
    }

    /**
     * Kept identical to the English placeholder.
     */
    @Override
    public final String unknownLabel()
    {
        return "???";
    }

    /**
     * Paragraphs are separated by CRLF pairs, as in English. The third and fourth literals join
     * with no separator, so they form a single paragraph.
     */
    @Override
    public final String translateHelpText()
    {
        return "Aquí puede ver el texto a traducir.\r\n\r\n" +
            "Si está disponible, lea la descripción para mejor entender el contexto del texto a traducir.\r\n\r\n" +
            "Además de traducir el texto, también puede traducir la descripción. De esa manera, usuarios que " +
            "quieran traducir al idioma de ellos desde tu idioma puedan utilizar tu descripción como guía.";
    }
}
