package com.cyviria.arq.commons.exceptions;

import javax.ejb.Local;

/**
 * Interfaz Ejb Wrapper para la clase LATAMExceptionFactory
 * 
 * @see LATAMExceptionFactory
 */
@Local
public interface LATAMExceptionService {

	/**
	 * Carga todas las propiedades.
	 * 
	 * @see LATAMExceptionFactory
	 */
	public void reload();

	/**
	 * Crear un LATAMException por medio de su ID.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @return LATAMException
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String)
	 */
	public LATAMException createLATAMException(String id);

	/**
	 * Crear un LATAMException por medio de su ID.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @param cause
	 *            Throwable que lleva contenida la excepcion que se quiere
	 *            llevar.
	 * @return LATAMException
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String,
	 *      java.lang.Throwable)
	 */
	public LATAMException createLATAMException(String id, Throwable cause);

	/**
	 * Crear un LATAMException por medio de su ID.
	 * 
	 * @param id
	 *            Id de la definicion.
	 * @param cause
	 *            Throwable que lleva contenida la excepcion que se quiere
	 *            llevar.
	 * @return LATAMException
	 * @see com.cyviria.arq.commons.exceptions.LATAMExceptionFactory#createLATAMException(java.lang.String,
	 *      java.lang.Exception)
	 */
	public LATAMException createLATAMException(String id, Exception cause);
}
