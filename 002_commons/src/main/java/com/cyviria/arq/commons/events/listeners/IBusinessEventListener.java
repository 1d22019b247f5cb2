/*
 * Contract for handling one received business event, given the mapper resolved for its name.
 */
package com.cyviria.arq.commons.events.listeners;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;

public interface IBusinessEventListener {
	public void process(BusinessEvent be, IBusinessEventMapper mapper);
	
}
