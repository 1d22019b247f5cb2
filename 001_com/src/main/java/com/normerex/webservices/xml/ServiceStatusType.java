/*
 * Holds a service status: a numeric code, a message and a native message. It redeclares the three
 * fields and overrides every getter and setter of its parent, so reads and writes go to these
 * subclass fields, which JAXB binds by field access. The constructors chain from three arguments
 * to two to none.
 */
package com.normerex.webservices.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly and written in the order code, message, nativeMessage. The root
 * element is ServiceStatus in the webservices.normerex.com XML namespace.
 */
@XmlAccessorType(value=XmlAccessType.FIELD)
@XmlType(name="ServiceStatusType",propOrder={"code","message","nativeMessage"})
@XmlRootElement(namespace="http://webservices.normerex.com/XML",name="ServiceStatus")
public class ServiceStatusType extends com.cyviria.entities.v3_0.ServiceStatusType {

	// Leaves code at 0 and both strings null; JAXB needs this constructor to unmarshal.
	public ServiceStatusType() { }

	public ServiceStatusType(int code,String message){
		this();
		this.code=code;
		this.message=message;
	}

	public ServiceStatusType(int code,String message,String nativeMessage){
		this(code,message);
		this.nativeMessage=nativeMessage;
	}

	// Hides the parent's field of the same name; the overrides below keep all access on this one.
	protected int code=0;

	@Override
	public int getCode() {	return code;	}

	@Override
	public void setCode(int value) {	this.code = value;	}

	protected String message;

	@Override
	public String getMessage() {	return message;	}

	@Override
	public void setMessage(String value) {	this.message = value;	}

	protected String nativeMessage;

	@Override
	public String getNativeMessage() {	return nativeMessage;	}
	
	@Override
	public void setNativeMessage(String value) {	this.nativeMessage = value;	}

}
