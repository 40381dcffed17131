/*
 * Unchecked error; the thrower sets objectId to the id that already exists.
 */
package com.talrarex.util.virtualtables;

public class MyIdExistsException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public String objectId;
	
	public MyIdExistsException(String message) {
		super(message);
	}

}
