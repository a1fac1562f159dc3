/*
 * Public checked exception holding only a message, forwarded to ApiException's constructor.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class EmailTakenException extends ApiException {

	private static final long serialVersionUID = 4046755436155375502L;
	
	public EmailTakenException(final String message) {
		super(message);
	}

}
