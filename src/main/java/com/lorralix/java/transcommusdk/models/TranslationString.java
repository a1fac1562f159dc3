/*
 * Serializable model of one translation string: an integer id, the accepted TranslationStringValue
 * and an array of proposed values. Unlike the final sibling models, this class and its accessors
 * are not final. The setters keep the references exactly as given, so the caller and this object
 * share the same array.
 */
package com.lorralix.java.transcommusdk.models;

public class TranslationString extends SerializableModel {

    private static final long serialVersionUID = 4031607645529212164L;
    private int translationStringId;
    private TranslationStringValue acceptedTranslationStringValue;
    private TranslationStringValue[] translations;

    public TranslationString() {
    }

    /**
     * The fields are filled through the setters, so a subclass that overrides a setter also
     * changes what construction stores.
     */
    public TranslationString(final int translationStringId, final TranslationStringValue acceptedTranslationStringValue,
                             final TranslationStringValue[] translations) {
        super();
        this.setTranslationStringId(translationStringId);
        this.setAcceptedTranslationStringValue(acceptedTranslationStringValue);
        this.setTranslations(translations);
    }

    public int getTranslationStringId() {
        return translationStringId;
    }

    public void setTranslationStringId(int translationStringId) {
        this.translationStringId = translationStringId;
    }

    public TranslationStringValue getAcceptedTranslationStringValue() {
        return acceptedTranslationStringValue;
    }

    public void setAcceptedTranslationStringValue(TranslationStringValue acceptedTranslationStringValue) {
        this.acceptedTranslationStringValue = acceptedTranslationStringValue;
    }

    public TranslationStringValue[] getTranslations() {
        return translations;
    }

    public void setTranslations(TranslationStringValue[] translations) {
        this.translations = translations;
    }

}
