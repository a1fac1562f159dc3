/*
 * Public checked exception that carries only the message given to its constructor.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class TargetTranslationNotAvailableException extends ApiException {

	private static final long serialVersionUID = 8837081825378892986L;

	public TargetTranslationNotAvailableException(final String message) {
		super(message);
	}

}
