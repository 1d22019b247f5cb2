package com.cyviria.arq.commons.exceptions;

import java.io.Serializable;

/**
 * Mensaje de una definicion de error en un idioma.
 */
class LATAMExceptionMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Idioma del mensaje. Un ISO language code (ej: "es").
	 */
	private final String language;

	/**
	 * Texto del mensaje.
	 */
	private final String message;

	LATAMExceptionMessage(String language, String message) {
		this.language = language;
		this.message = message;
	}

	String getLanguage() {
		return this.language;
	}

	String getMessage() {
		return this.message;
	}
}
