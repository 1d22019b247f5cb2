package com.cyviria.arq.commons.exceptions;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton; the definition list and default definition are static, so all callers
 * share them.
 */
class LATAMExceptionFactory {

	private static final Logger logger = LoggerFactory
			.getLogger(LATAMExceptionFactory.class);

	private static final Object lock = new Object[0];

	/**
	 * Propiedad que contiene el nombre del archivo de definicion de las
	 * excepciones.
	 */
	private static final String LATAMEXCEPTION_CONFIG_FILE = "latamexception.configFile";

	/**
	 * Nombre de archivo default para la definicion de las excepciones.
	 */
	private static final String DEFAULT_LATAMEXCEPTION_CONFIG_FILE = "latamexceptions.properties";

	/**
	 * Instancia para Singleton.
	 */
	private static LATAMExceptionFactory instance = null;

	/**
	 * Lista de las definiciones de las excepciones.
	 */
	private final static ArrayList<LATAMExceptionDefinition> definitions = new ArrayList<LATAMExceptionDefinition>();

	/**
	 * Excepcion generica restringida.
	 */
	private final static LATAMExceptionDefinition defaultDefinition = new LATAMExceptionDefinition(
			"undefined");
	static {
		// Fallback for unknown ids. ${id} is filled with "id: " plus the requested id, e.g. "X1"
		// renders "Undefined LATAM Exception [id: X1]."; languages other than es and pt get this
		// default text.
		defaultDefinition.setName("Undefinedxception");
		defaultDefinition.setMessage("Undefined LATAM Exception [${id}].");
		defaultDefinition
				.addMessage(new LATAMExceptionMessage("es", "Error no definido [${id}]"));
		defaultDefinition
				.addMessage(new LATAMExceptionMessage("pt", "Erro indefinido [${id}]"));
	}

	/**
	 * Constructor estandar.
	 * 
	 * @param properties
	 *            Todas las propiedades entregadas por el AppConfig.
	 */
	private LATAMExceptionFactory(Properties properties) {
		load(properties);
	}

	/**
	 * Carga las definiciones con las propiedades entregadas. <br/>
	 * Las definiciones leídas se agregan a las ya cargadas.
	 * 
	 * @param properties
	 *            Todas las propiedades entregadas por el AppConfig.
	 */
	void load(Properties properties) {
		// Load errors are logged, not thrown: definitions already loaded stay and unknown ids fall
		// back to the default definition.
		try {
			loadDataFromFile(properties);
		} catch (LATAMExceptionFactoryException exception) {
			logger.error(
					"Can't instanciate a Dynamic LATAMExceptionFactory. Default factory is used.",
					exception);
		}
	}

	/**
	 * Procedimiento para cargar las excepciones desde el archivo configurado.
	 * 
	 * @param properties
	 *            Todas las propiedades entregadas por el AppConfig.
	 * @throws LATAMExceptionFactoryException
	 *             Problema con el manejo y lectura de las definiciones.
	 */
	void loadDataFromFile(Properties properties)
			throws LATAMExceptionFactoryException {
		if (properties != null) {
			String fileName = properties
					.getProperty(LATAMEXCEPTION_CONFIG_FILE);
			if (fileName == null) {
				logger.warn("Using default LATAM Exception filename.("
						+ DEFAULT_LATAMEXCEPTION_CONFIG_FILE + ")");
				// Writes the default name back into the caller's properties, so later loads with
				// the same object skip this warning.
				properties.setProperty(LATAMEXCEPTION_CONFIG_FILE,
						DEFAULT_LATAMEXCEPTION_CONFIG_FILE);
				fileName = DEFAULT_LATAMEXCEPTION_CONFIG_FILE;
			}

			try {
				InputStream is = AppConfigUtil.getResourceFromAppFolder(fileName);
				logger.info("Loading LATAM Exceptions file (" + fileName + ").");
				// Format is picked by extension, case-sensitive; ".xml" always ends in a
				// LATAMExceptionFactoryException.
				if (fileName.endsWith(".xml")) {
					loadDefinitionsFromXML(is);
				} else {
					loadDefinitionsFromProperties(is);
				}
			} catch (AppConfigException ex) {
				throw new LATAMExceptionFactoryException(
						"Can't access the LATAM exceptions configuration file.");
			}
		} else {
			logger.warn("Can't load LATAM Exceptions configuration file.");
		}
	}

	/**
	 * Carga las definiones en formato XML.
	 * 
	 * @param is
	 *            Stream que evita.
	 * @throws LATAMExceptionFactoryException
	 *             Exepcion cuando no este implementado.
	 */
	private void loadDefinitionsFromXML(InputStream is)
			throws LATAMExceptionFactoryException {
		throw new LATAMExceptionFactoryException(
				"Load configuration file from XML isn't implemented yet!.");
		// TODO: Implementar la lectura de un archivo XML.
	}

	/**
	 * Método para cargar las clases definiciones desde un archivo properties.
	 * 
	 * @param is
	 *            Input stream de la configuracion de Latam Exceptions.
	 * @throws LATAMExceptionFactoryException
	 *             Excepci;n en la definicion de la excepcion.
	 */
	private void loadDefinitionsFromProperties(InputStream is)
			throws LATAMExceptionFactoryException {
		Properties fileDefinitions = new Properties();
		try {
			try {
				fileDefinitions.load(is);
			} finally {
				is.close();
			}

			for (Object oKey : fileDefinitions.keySet()) {
				String key = (String) oKey;
				// Each "<id>.name" key, in any letter case, starts one definition, e.g. "E01.name",
				// "E01.message" and "E01.message.es" build id "E01" with a Spanish translation.
				if (!key.toLowerCase().endsWith(".name")) {
					continue; // Nos saltamos este para llamar al siguiente.
				}
				String id = key.substring(0, key.length() - ".name".length());
				String name = fileDefinitions.getProperty(key);
				String message = fileDefinitions.getProperty(id + ".message");

				// One incomplete definition aborts the rest of the file; since Properties
				// iteration order is unspecified, which definitions were already added varies.
				if (name == null || message == null || id.length() == 0) {
					throw new LATAMExceptionFactoryException(
							"There is a problem with the definition of " + id
									+ " exception.");
				}

				// Crear la nueva definicion y asignarle el name y un mensage
				// base. (message)
				LATAMExceptionDefinition newDefinition = new LATAMExceptionDefinition(
						id);
				newDefinition.setName(name);
				newDefinition.setMessage(message);

				// Buscar todos los mensages traducidos y ponerlos en la nueva
				// definicion.
				for (String lang : Locale.getISOLanguages()) {
					String langMessage = fileDefinitions
							.getProperty(id + ".message." + lang);
					if (langMessage != null) {
						newDefinition.addMessage(lang, langMessage);
					}
				}

				logger.info("Loaded LATAMException with id="
						+ newDefinition.getId() + ".");
				// Appended without checking the id; getDefinition returns the first match.
				definitions.add(newDefinition);
			}

			// Total across all loads, not just this file.
			logger.info("Loaded " + definitions.size()
					+ " definitions of LATAMExceptions.");

		} catch (IOException ex) {
			throw new LATAMExceptionFactoryException(
					"Can't read the latam exception definitions property file.",
					ex);
		}
	}

	/**
	 * Entregar la instancia de LATAMExceptionFactory. Esta instancia es unica y
	 * por ende será el mismo objeto para este clase.
	 * 
	 * @return instancia única para LATAMExceptionFactory
	 */
	public static LATAMExceptionFactory getInstance() {
		// With no instance yet this creates an empty factory, and later getInstance(properties)
		// calls will not load anything.
		synchronized (lock) {
			return LATAMExceptionFactory.getInstance(null);
		}
	}

	/**
	 * Entregar la instancia de LATAMExceptionFactory. Esta instancia es unica y
	 * por ende será el mismo objeto para este clase. Si existe uno no tiene
	 * efecto la definicion con parámettros.
	 * 
	 * @param properties
	 *            Todas las propiedades entregadas por el AppConfig.
	 * @return instancia única para LATAMExceptionFactory
	 */
	public static LATAMExceptionFactory getInstance(Properties properties) {
		synchronized (lock) {
			// The first caller's properties decide what is loaded; later arguments are ignored.
			if (LATAMExceptionFactory.instance == null) {
				LATAMExceptionFactory.instance = new LATAMExceptionFactory(
						properties);
			}
			return LATAMExceptionFactory.instance;
		}
	}

	/**
	 * Obtener la definición de la excepción con id solicitado.
	 * 
	 * @param id
	 *            Id de la definición de la excepción.
	 * @return definición de la excepción.
	 */
	private LATAMExceptionDefinition getDefinition(String id) {
		// Linear, case-sensitive scan; a null id matches nothing and yields the default
		// definition.
		for (LATAMExceptionDefinition definition : definitions) {
			if (definition.getId().equals(id)) {
				return definition;
			}
		}
		return defaultDefinition;
	}

	/**
	 * Eliminar todos los elemento del StackTrace que dentro de su nombre
	 * contenga el nombre de esta clase(LATAMExceptionFactory).
	 * 
	 * @param exception
	 *            Excepcion a ser limpiada.
	 * @return Excepcion Limpiada.
	 */
	private LATAMException cleanStackTrace(LATAMException exception) {
		// The exception is built inside this class, so its own frames top the trace, e.g.
		// [Factory.create, Factory.create, Service.run] becomes [Service.run]. The cause's trace
		// is left as is.
		StackTraceElement[] newElements = new StackTraceElement[exception
				.getStackTrace().length];
		int count = 0;
		for (StackTraceElement element : exception.getStackTrace()) {
			if (!element.getClassName().contains(this.getClass().getName())) {
				newElements[count++] = element;
			}
		}
		StackTraceElement[] finalElements = new StackTraceElement[count];
		if (count > 0) {
			System.arraycopy(newElements, 0, finalElements, 0, count);
		}
		exception.setStackTrace(finalElements);
		return exception;
	}

	/**
	 * Crear un LATAMException por medio de su definicion.
	 * 
	 * @param definition
	 *            Definicion de la excepcion.
	 * @param cause
	 *            Throwable que lleva contenida la excepcion que se quiere
	 *            llevar.
	 * @return LATAMException
	 */
	private LATAMException createLATAMException(
			LATAMExceptionDefinition definition, Throwable cause) {
		LATAMException out;
		// With no cause, the no-cause constructor leaves initCause usable later; passing null
		// would fix the cause as null.
		if (cause != null) {
			out = new LATAMException(definition, cause);
		} else {
			out = new LATAMException(definition);
		}
		return cleanStackTrace(out);
	}

	/**
	 * Crear un LATAMException por medio de su ID. Si no existe este
	 * generará una LATAMException por defecto.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @return LATAMException
	 */
	public LATAMException createLATAMException(String id) {
		LATAMExceptionDefinition definition = getDefinition(id);
		// Identity check: only the default definition gets the id property.
		if (definition != defaultDefinition) {
			return createLATAMException(definition, null);
		}
		return createLATAMException(definition, null).setProperty("id", "id: " + id);
	}

	/**
	 * Crear un LATAMException por medio de su ID. Si no existe este
	 * generará una LATAMException por defecto.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @param cause
	 *            Throwable que lleva contenida la excepcion que se quiere
	 *            llevar.
	 * @return LATAMException
	 */
	public LATAMException createLATAMException(String id, Throwable cause) {
		LATAMExceptionDefinition definition = getDefinition(id);
		if (definition != defaultDefinition) {
			return createLATAMException(definition, cause);
		}
		return createLATAMException(definition, cause).setProperty("id", "id: " + id);
	}

	/**
	 * Crear un LATAMException por medio de su ID. Si no existe este
	 * generará una LATAMException por defecto.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @param cause
	 *            Excepcion que se quiere llevar.
	 * @return LATAMException
	 */
	public LATAMException createLATAMException(String id, Exception cause) {
		// The cast selects the Throwable overload rather than this method.
		return createLATAMException(id, (Throwable) cause);
	}
}
