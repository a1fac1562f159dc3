/*
 * Public unchecked exception carrying a message, so callers need not declare it.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class InvalidDataException extends ApiRuntimeException {
	
	private static final long serialVersionUID = 4797413338879665368L;

	public InvalidDataException(final String message) {
		super(message);
	}

}
