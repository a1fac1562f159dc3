/*
 * Public checked exception holding only a message, passed up to ApiException.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class UsernameTakenException extends ApiException {

	private static final long serialVersionUID = 1671581328376743721L;

	public UsernameTakenException(final String message) {
		super(message);
	}

}
