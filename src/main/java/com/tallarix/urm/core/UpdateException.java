package com.tallarix.urm.core;

/**
 * Thrown when a user or permission source cannot store a change.
 */
public class UpdateException extends Exception {
	private static final long serialVersionUID = 1L;

	public UpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
