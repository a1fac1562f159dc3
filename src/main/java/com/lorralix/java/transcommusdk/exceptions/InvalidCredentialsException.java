/*
 * Public checked exception with nothing but a message, which it hands to ApiException.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class InvalidCredentialsException extends ApiException {

	private static final long serialVersionUID = -877195825904524719L;
	
	public InvalidCredentialsException(final String message) {
		super(message);
	}

}
