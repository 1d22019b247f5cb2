package com.cyviria.entities.v3_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Service status of the v3.0 entities: a code, a message and the native message. It maps to no
 * XML type of its own; each subclass binds its own fields.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class ServiceStatusType {

	public abstract int getCode();

	public abstract void setCode(int value);

	public abstract String getMessage();

	public abstract void setMessage(String value);

	public abstract String getNativeMessage();

	public abstract void setNativeMessage(String value);
}
