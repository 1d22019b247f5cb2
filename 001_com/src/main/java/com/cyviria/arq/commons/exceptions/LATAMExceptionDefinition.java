package com.cyviria.arq.commons.exceptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Esta clase contiene una deficion de error basado en un estandar de latam.<br>
 * Esta clase contendr&aacute; la definicion de los mensajes para diferentes
 * idiomas, la manera de colocar datos dentro del mensaje, el ID del error y la
 * definici&oacute;n padre (En caso de ser una defici&oacute;n de errores de groupo o
 * padre).
 */
class LATAMExceptionDefinition implements Serializable {

	private static final long serialVersionUID = 8398642671561707773L;

	/**
	 * Variable estatica que contiene la forma que se usara para
	 * marcar valores de parametros dentro de la cadena y luego ser remplazados.
	 * Inicia con "$" o "#" y luego el nombre del parametro entre llaves
	 * (ej: "${id}").
	 */
	static final Pattern PATTERN_PARAM = Pattern.compile(
			"[\\$|\\#]\\{(.*?)\\}", Pattern.DOTALL);

	/**
	 * Id del error.
	 */
	private String id;

	/**
	 * Nombre del error, es algo referencial, ya que el verdadero dato son los
	 * mensajes traducidos.
	 */
	private String name;

	/**
	 * Mensaje por defecto.
	 */
	private String message;

	/**
	 * Lista de mensajes para distintos idiomas.
	 */
	private List<LATAMExceptionMessage> messages = new ArrayList<LATAMExceptionMessage>();

	/**
	 * Lista de nombre de las propiedades que se pueden definir para ser colocadas
	 * en el mensaje.
	 */
	private List<String> propertyKeys = new ArrayList<String>();

	/**
	 * Definicion de error padre de esta definicion.
	 */
	private LATAMExceptionDefinition parent = null;

	/**
	 * Constructor para limitar el uso de constructor por defecto.
	 * 
	 * @param id
	 *            Identificador del error.
	 */
	LATAMExceptionDefinition(String id) {
		// Name and default message stay null until setName and setMessage are called.
		this.id = id;
	}

	/**
	 * Entregar el mensaje en idioma por defecto.
	 * 
	 * @return String que contendr&aacute; el mensaje.
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * Cambia el mensaje del error.
	 * 
	 * @param message
	 *            Nuevo mensaje.
	 */
	void setMessage(String message) {
		this.message = message;
		// Keys are only ever added, so replacing the message keeps keys found in earlier text.
		this.findPropertyKeys(message);
	}

	/**
	 * Obtiene una lista con todos los mensajes multilenguaje.
	 * 
	 * @return Lista de mensajes multilenguaje.
	 */
	List<LATAMExceptionMessage> getMessages() {
		return this.messages;
	}

	/**
	 * Entregar el mensaje en idioma designado por parametro.
	 * 
	 * @param language
	 *            Lenguaje del mensaje. Un ISO language code.(ej: "en", "es" y
	 *            "it").
	 * @return String que contendr&aacute; el mensaje.
	 */
	String getMessage(String language) {
		// Exact, case-sensitive match on the language; if two messages share a language the first
		// one added wins.
		for (LATAMExceptionMessage message : this.messages) {
			if (message.getLanguage().equals(language)) {
				return message.getMessage();
			}
		}
		// Default message; a null language matches nothing and also lands here.
		return this.getMessage();
	}

	/**
	 * Agrega un nuevo mensaje para un lenguaje especifico.
	 * 
	 * @param language
	 *            Lenguaje del mensaje. Un ISO language code.(ej: "en", "es" y
	 *            "it").
	 * @param message
	 *            Mensaje del error.
	 */
	void addMessage(String language, String message) {
		this.addMessage(new LATAMExceptionMessage(language, message));
		this.findPropertyKeys(message);
	}

	/**
	 * Agregar un mensaje certificado a listado de mensajes.
	 * 
	 * @param message
	 *            Mensaje a ser agregado.
	 */
	void addMessage(LATAMExceptionMessage message) {
		// Scanning here means keys from translations count too, so setProperty accepts a key used
		// in only one language.
		this.messages.add(message);
		this.findPropertyKeys(message.getMessage());
	}

	/**
	 * Entregar el error padre de este error.
	 * 
	 * @return Excepcion padre.
	 */
	LATAMExceptionDefinition getParent() {
		return this.parent;
	}

	/**
	 * Colocar una definicion de Excepcion padre.
	 * 
	 * @param parent
	 *            Definicion de excepción padre.
	 * @see parent
	 */
	void setParent(LATAMExceptionDefinition parent) {
		this.parent = parent;
	}

	/**
	 * Comprueba si existe una clave predefinida para esta excepcion.
	 * 
	 * @param key
	 *            Nombre de la clave.
	 * @return true si existe la clave.
	 */
	boolean containPropertyKey(String key) {
		return this.propertyKeys.contains(key);
	}

	/**
	 * Encuentra dentro de la cadena sustituciones predefinidas.
	 * 
	 * @param message
	 *            Mensaje a revisar.
	 */
	private void findPropertyKeys(String message) {

		// The lazy group with DOTALL stops at the first "}", so "${a} and ${b}" yields keys "a"
		// and "b"; a key may span lines.
		Matcher matcher = PATTERN_PARAM.matcher(message);
		while (matcher.find()) {
			// The pattern has one group, so this loop only ever reads group 1.
			if (matcher.groupCount() > 0) {
				for (int i = 1; i <= matcher.groupCount(); i++) {
					String key = matcher.group(i);
					// Keeps first-seen order without duplicates; LATAMException.getMessage
					// substitutes keys in this order.
					if (!this.propertyKeys.contains(key)) {
						this.propertyKeys.add(key);
					}
				}
			}
		}
	}
	
	
	/**
	 * Obtiene todas las claves predeterminadas por medio del findPropertyKeys.
	 * @return Lista de claves.
	 */
	List<String> getPropertyKeys() {
		// Returns the internal list, not a copy; callers must not modify it.
		return this.propertyKeys;
	}

	/**
	 * Rescata el valor de la Excepción.
	 * 
	 * @return ID de la excepcion.
	 * @see getId
	 */
	@Override
	public String toString() {
		// Only the id, so logs show ids rather than names.
		return this.getId();
	}

	/**
	 * Rescata el Id de la definicion de la excepcion
	 * 
	 * @return Id de la definicion de la excepcion
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * Rescata el Nombre de la definicion de la excepcion
	 * @return Nombre de la definicion
	 */
	public String getName() {
		return name;
	}

	/**
	 * Guarda el nombre de la deficion de la excepcion
	 * @param name
	 *            Nombre de la definicion
	 */
	public void setName(String name) {
		this.name = name;
	}

}
