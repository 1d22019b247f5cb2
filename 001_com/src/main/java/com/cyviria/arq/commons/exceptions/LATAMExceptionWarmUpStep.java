/*
 * Builds the shared LATAMExceptionFactory during warm-up from the application properties, so
 * definitions are loaded before the first exception is created; configuration failures surface as
 * WarmUpStepException.
 */
package com.cyviria.arq.commons.exceptions;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Paso de WarmUp que carga y dejar preparado LATAMException.
 *
 */
@WarmUpStep(priority=Integer.MAX_VALUE-300)
public class LATAMExceptionWarmUpStep implements WarmUpStepInteface {


	/**
	 * (non-Javadoc)
	 * @see com.cyviria.arq.commons.warmup.WarmUpStepInteface#execute()
	 */
	@Override
	public void execute() throws WarmUpStepException {
		Logger logger = LoggerFactory.getLogger(LATAMExceptionWarmUpStep.class);
		try {
			AppConfigUtil appConfig = AppConfigUtil.getInstance();
			Properties properties=appConfig.getProperties();
			// The returned instance is discarded because the factory keeps it statically; only the
			// first getInstance call loads definitions.
			LATAMExceptionFactory.getInstance(properties);

			logger.info("LATAMException succesfully loaded.");
		} catch (AppConfigException e) {
			throw new WarmUpStepException(e.getMessage(),e);
		}
	}
}
