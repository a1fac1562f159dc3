/*
 * Public checked exception that only carries a message, passed on to ApiException.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class AppNotFoundException extends ApiException {
	
	private static final long serialVersionUID = -4976252803325480078L;

	public AppNotFoundException(final String message) {
		super(message);
	}

}
