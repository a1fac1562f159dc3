/*
 * Public checked exception whose only content is the message it passes to ApiException.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class SourceTranslationNotAvailableException extends ApiException {

	private static final long serialVersionUID = -3782423876182870147L;
	
	public SourceTranslationNotAvailableException(final String message) {
		super(message);
	}

}
