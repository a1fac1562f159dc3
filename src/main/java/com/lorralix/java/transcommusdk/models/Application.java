package com.lorralix.java.transcommusdk.models;

public final class Application extends SerializableModel {

    private static final long serialVersionUID = 5181794506401959004L;
    private String code;
    private boolean allowingAnonymousTranslations;
    private Translation[] sourceTranslations;
    private Translation[] targetTranslations;

    /**
     * Creates an empty Application object
     */
    public Application() {
    }

    /**
     * Creates a new Application object with the given
     * <code>code</code>, <code>allowingAnonymousTranslations</code>,
     * <code>sourceTranslations</code> and <code>targetTranslations</code> values.
     *
     * @param code                        the code of the application
     * @param allowingAnonymousTranslations true if the application is accepting anonymous
     *                                    translations
     * @param sourceTranslations          the source translations of the application
     * @param targetTranslations          the target translations of the application
     */
    public Application(final String code, final boolean allowingAnonymousTranslations, final Translation[] sourceTranslations,
                       final Translation[] targetTranslations) {
        this.setCode(code);
        this.setAllowingAnonymousTranslations(allowingAnonymousTranslations);
        this.setSourceTranslations(sourceTranslations);
        this.setTargetTranslations(targetTranslations);
    }

    /**
     * Returns true if the application allows anonymous translations
     *
     * @return true if the application allows anonymous translations
     */
    public final boolean isAllowingAnonymousTranslations() {
        return allowingAnonymousTranslations;
    }

    /**
     * Sets the application to allow (or not allow) anonymous translations
     *
     * @param allowingAnonymousTranslations whether or not the application allows
     *                                     anonymous translations
     */
    public final void setAllowingAnonymousTranslations(final boolean allowingAnonymousTranslations) {
        this.allowingAnonymousTranslations = allowingAnonymousTranslations;
    }

    /**
     * Returns the translations that can be used as a source translation
     *
     * @return the translations that can be used as a source translation
     */
    public final Translation[] getSourceTranslations() {
        return sourceTranslations;
    }

    /**
     * Sets the source translations for the application
     *
     * @param sourceTranslations sets the source translations for the application
     */
    public final void setSourceTranslations(final Translation[] sourceTranslations) {
        this.sourceTranslations = sourceTranslations;
    }

    /**
     * Returns the translations that can be used as a target translation
     *
     * @return the translations that can be used as a target translation
     */
    public final Translation[] getTargetTranslations() {
        return targetTranslations;
    }

    /**
     * Sets the target translations for the application
     *
     * @param targetTranslations sets the target translations for the application
     */
    public final void setTargetTranslations(final Translation[] targetTranslations) {
        this.targetTranslations = targetTranslations;
    }

    /**
     * Returns the code for this application
     *
     * @return the code
     */
    public final String getCode() {
        return code;
    }

    /**
     * Sets the code for this application
     *
     * @param code the code to set
     */
    public final void setCode(final String code) {
        this.code = code;
    }

}
