/*
 * Sets up the shared LDAP provider manager during warm-up from the application configuration, so a
 * failure to read that configuration or to build providers stops the step with a
 * WarmUpStepException.
 */
package com.cyviria.arq.commons.ldap;

import com.cyviria.arq.commons.appconfig.properties.AppConfigException;
import com.cyviria.arq.commons.appconfig.properties.AppConfigUtil;
import com.cyviria.arq.commons.warmup.WarmUpStep;
import com.cyviria.arq.commons.warmup.WarmUpStepException;
import com.cyviria.arq.commons.warmup.WarmUpStepInteface;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WarmUpStep(priority = Integer.MAX_VALUE - 200)
public class LDAPWarmUpStep implements WarmUpStepInteface {
	private static final Logger logger = LoggerFactory.getLogger(LDAPWarmUpStep.class);

	@Override
	public void execute() throws WarmUpStepException {
		logger.info("Initilizing LDAP Context for project interactions.");
		try {
			Properties properties = AppConfigUtil.getInstance().getProperties();
			// The instance is discarded; the call matters because only the first successful
			// set-up's properties are kept.
			LDAPProviderManager.getInstance(properties);
		} catch (AppConfigException e) {
			logger.error(e.getMessage(), e);
			throw new WarmUpStepException(e);
		} catch (LDAPProviderException e) {
			throw new WarmUpStepException(e);
		}
	}
}
