package com.cyviria.arq.commons.events.exceptions;

/**
 * <code>MapperNotFoundException</code> is thrown when no mapper is registered
 * for a business event name.
 */
public class MapperNotFoundException extends BusinessEventException {

	private static final long serialVersionUID = 1L;

	public MapperNotFoundException(String message) {
		super(message);
	}
}
