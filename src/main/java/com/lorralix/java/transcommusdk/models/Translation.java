package com.lorralix.java.transcommusdk.models;

public final class Translation extends SerializableModel {

    private static final long serialVersionUID = -7843240331924116651L;
    private int translationId;
    private String languageCode;
    private String localLanguageName;

    /**
     * Creates an empty Translation object
     */
    public Translation() {
    }

    /**
     * Creates a new translation object with given <code>id</code>,
     * <code>languageCode</code> and <code>localLanguageName</code> values.
     *
     * @param id              the translation's ID
     * @param languageCode     the language code of the translation
     * @param localLanguageName the locale language name of the translation
     */
    public Translation(final int id, final String languageCode, final String localLanguageName) {
        super();
        this.setTranslationId(id);
        this.setLanguageCode(languageCode);
        this.setLocalLanguageName(localLanguageName);
    }

    /**
     * Returns the translation id
     *
     * @return the translation id
     */
    public final int getTranslationId() {
        return translationId;
    }

    /**
     * Sets the translation id
     *
     * @param translationId the translation id to set
     */
    public final void setTranslationId(final int translationId) {
        this.translationId = translationId;
    }

    /**
     * Returns the language code
     *
     * @return the language code
     */
    public final String getLanguageCode() {
        return languageCode;
    }

    /**
     * Sets the language code
     *
     * @param languageCode the languageCode to set
     */
    public final void setLanguageCode(final String languageCode) {
        this.languageCode = languageCode;
    }

    /**
     * Returns the language name in the language's own local spelling
     *
     * @return the language name in the language's own local spelling
     */
    public final String getLocalLanguageName() {
        return localLanguageName;
    }

    /**
     * Sets the local language name for this translation
     *
     * @param localLanguageName the local language name
     */
    public final void setLocalLanguageName(final String localLanguageName) {
        this.localLanguageName = localLanguageName;
    }

}
