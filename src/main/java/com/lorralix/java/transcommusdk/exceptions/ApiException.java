/*
 * Package-private checked base exception that only hands its message to Exception.
 */
package com.lorralix.java.transcommusdk.exceptions;

abstract class ApiException extends Exception {
	
	private static final long serialVersionUID = -7340656649009589094L;

	protected ApiException(String message) {
		super(message);
	}

}
