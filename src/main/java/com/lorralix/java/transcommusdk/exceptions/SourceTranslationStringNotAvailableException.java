/*
 * Public checked exception that stores just a message by forwarding it to ApiException.
 */
package com.lorralix.java.transcommusdk.exceptions;

public final class SourceTranslationStringNotAvailableException extends ApiException {

	private static final long serialVersionUID = -6559840177922420510L;
	
	public SourceTranslationStringNotAvailableException(final String message) {
        super(message);
    }

}
