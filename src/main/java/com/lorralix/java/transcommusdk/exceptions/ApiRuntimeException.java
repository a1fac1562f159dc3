/*
 * Package-private unchecked base exception that only hands its message to RuntimeException.
 */
package com.lorralix.java.transcommusdk.exceptions;

abstract class ApiRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 7295573215239342068L;

	protected ApiRuntimeException(String message) {
		super(message);
	}

}
