package com.cyviria.arq.commons.exceptions;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.ejb.ApplicationException;

/**
 * Esta clase contiene y administra una excepción estandarizada, con mensajes
 * mulltilenguaje.
 * 
 */
@ApplicationException(rollback = true)
public class LATAMException extends Exception implements Serializable {

	private static final long serialVersionUID = 7116314978609836480L;

	/**
	 * Base pattern whose "(.*?)" group is swapped for one key per lookup, e.g. key "id" gives
	 * "[\$|\#]\{id\}", which matches "${id}" and "#{id}".
	 */
	private static final String REGEX_PARAM = LATAMExceptionDefinition.PATTERN_PARAM
			.pattern();

	private LATAMExceptionDefinition definition;

	/**
	 * Holds only keys the definition declares; setProperty drops the rest.
	 */
	private HashMap<String, String> propertyValues = new HashMap<String, String>();

	/**
	 * Constructor que recibe una definicion de excepcion.
	 * 
	 * @param definition
	 *            Definicion de excepcion.
	 */
	LATAMException(LATAMExceptionDefinition definition) {
		this.definition = definition;
	}

	/**
	 * Constructor que recibe una definicion de excepcion y una excepcion.
	 * 
	 * @param definition
	 *            Definicion de excepcion.
	 */
	LATAMException(LATAMExceptionDefinition definition, Throwable cause) {
		super(cause);
		this.definition = definition;
	}

	/**
	 * Método para obtener el ID del error.
	 * 
	 * @return String que contendrá el código de la excepción
	 */
	public String getId() {
		return definition.getId();
	}

	/**
	 * Método para obtener el Nombre de la definicion.
	 * 
	 * @return String que contendrá el nombre de la definicion
	 */
	public String getName() {
		return definition.getName();
	}

	/**
	 * Obtiene la definición de esta excepcion.
	 * 
	 * @return LATAM Exception definition.
	 */
	public LATAMExceptionDefinition getDefinition() {
		return this.definition;
	}

	/**
	 * Obtiene el mensaje de error por defecto de la definición, con los
	 * valores de las propiedades sustituidos.
	 * 
	 */
	@Override
	public String getMessage() {
		String message = definition.getMessage();
		// Placeholders with no value set stay in the text unchanged, e.g. "Timeout on ${op}" is
		// returned as is until op is set.
		for (String key : definition.getPropertyKeys()) {
			String regex = REGEX_PARAM.replaceAll("\\(\\.\\*\\?\\)", key);
			String value = propertyValues.get(key);
			if (value != null) {
				// quoteReplacement keeps "$" and "\" in values literal; unquoted they would be
				// read as group references and could throw.
				message = message.replaceAll(regex, Matcher.quoteReplacement(value));
			}
		}
		return message;
	}

	/**
	 * Obtiene el mensaje de error.
	 * 
	 * @param language
	 *            Leguaje del mensaje.
	 * @return String que contiene el mensaje de error.
	 */
	public String getMessage(String language) {
		// Falls back to the default message when no translation exists for the language.
		String message = definition.getMessage(language);
		for (String key : definition.getPropertyKeys()) {
			String regex = REGEX_PARAM.replaceAll("\\(\\.\\*\\?\\)", key);
			String value = propertyValues.get(key);
			if (value != null) {
				message = message.replaceAll(regex, Matcher.quoteReplacement(value));
			}
		}
		return message;
	}

	/**
	 * Obtiene el mensaje de error en el Locale señalado.
	 * 
	 * @param locale
	 *            Lenguaje del mensaje.
	 * @return String que contiene el mensaje de error.
	 */
	public String getMessage(Locale locale) {
		if (locale.getLanguage() != null) {
			return getMessage(locale.getLanguage());
		}
		return getMessage("en");
	}

	/**
	 * Entrega una valor de parámetro de la excepcion.
	 * 
	 * @param key
	 *            Nombre de la clave.
	 * @param value
	 *            Valor que tomara la clave. NOTA: Si se define este valor y la
	 *            clave no existe se ignora.
	 */
	public LATAMException setProperty(String key, String value) {
		if (definition.containPropertyKey(key)) {
			// A null value is stored but skipped when rendering, leaving the placeholder in the
			// text.
			propertyValues.put(key, value);
		}
		return this;
	}

	/**
	 * Entrega una set de propiedades a la excepcion.
	 * 
	 * @param properties
	 *            Definiciones de las propiedades a ser colocadas en la
	 *            excepcion.
	 * @see setProperty
	 */
	public LATAMException setProperty(Properties properties) {
		for (Object key : properties.keySet()) {
			setProperty(key.toString(),
					properties.getProperty(key.toString()));
		}
		return this;
	}

	/**
	 * Comprueba si esta instanciada por medio del id.
	 *@param latamExceptionId Id de la definicion a comprobar
	 * @return true si esta instanciada por medio del id.
	 */
	public boolean instanceOfById(String latamExceptionId) {
		// Compares definition ids, not Java types. Unknown ids produce the "undefined" definition,
		// so this returns false for the id that was requested.
		return this.getId().equals(latamExceptionId);
	}

	/**
	 * Comprueba si esta instanciada por medio del name.
	 * @param latamExceptionName Nombre de la definicion a comprobar
	 * @return true si esta instanciada por medio del name.
	 */
	public boolean instanceOfByName(String latamExceptionName) {
		return this.getName().equals(latamExceptionName);
	}

}
