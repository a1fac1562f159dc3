package com.lorralix.java.transcommusdk.models;

public final class User extends SerializableModel {

    private static final long serialVersionUID = -6107683204163731630L;
    private String firstName;
    private String lastName;
    private String username;

    /**
     * Creates an empty User object
     */
    public User() {
    }

    /**
     * Creates a new User object with the given details.
     *
     * @param username  the user's username
     * @param firstName the user's first name
     * @param lastName  the user's last name
     */
    public User(final String username, final String firstName, final String lastName) {
        this.setUsername(username);
        this.setFirstName(firstName);
        this.setLastName(lastName);
    }

    /**
     * Returns the user's first name
     *
     * @return the user's first name
     */
    public final String getFirstName() {
        return firstName;
    }

    /**
     * Sets the user's first name
     *
     * @param firstName the firstName to set
     */
    public final void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the user's last name
     *
     * @return the last name for this user
     */
    public final String getLastName() {
        return lastName;
    }

    /**
     * Sets the user's last name
     *
     * @param lastName the lastName to set
     */
    public final void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * Returns the user's username
     *
     * @return the user's username
     */
    public final String getUsername() {
        return username;
    }

    /**
     * Sets the user's username
     *
     * @param username the username to set
     */
    public final void setUsername(final String username) {
        this.username = username;
    }

}
