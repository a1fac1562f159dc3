package com.lorralix.java.transcommusdk.models;

public class TranslationStringValue extends SerializableModel {

    private static final long serialVersionUID = 6554514671513114014L;
    private String value;
    private String description;
    private String username;

    public TranslationStringValue() {
    }

    public TranslationStringValue(final String value, final String description, final String username) {
        super();
        this.setValue(value);
        this.setDescription(description);
        this.setUsername(username);
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

}
