/*
 * Checks that BeanValidatorInterceptor validates a business method's arguments before the body
 * runs, failing the call with an EJBException whose cause is a ValidationException.
 */
package com.cyviria.arq.commons.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.interceptor.Interceptors;
import javax.validation.ValidationException;

import org.junit.Test;

import com.cyviria.arq.commons.Deployment;
import com.cyviria.arq.commons.util.LocalJNDI;
import com.cyviria.arq.commons.validation.BeanValidatorTest.Person;

public class BeanValidatorInterceptorTest {

	/**
	 * Counts bodies that actually ran; static because the container makes the bean.
	 */
	static int registered;

	@Local
	public interface RegistryService {
		void register(Person person);
	}

	@Stateless
	@Interceptors(BeanValidatorInterceptor.class)
	public static class RegistryBean implements RegistryService {
		public void register(Person person) {
			registered++;
		}
	}

	@Test
	public void invalidArgumentsAreRefusedBeforeTheMethodRuns() throws Exception {
		Deployment.deploy();
		RegistryService registry = LocalJNDI.lookupEJB(RegistryService.class);
		registry.register(new Person("Ana", 30));
		assertEquals(1, registered);
		try {
			// Age 0 breaks Min(1) on Person.
			registry.register(new Person("Ana", 0));
			fail();
		} catch (EJBException e) {
			// The container wraps the ValidationException; its message gives the field and the
			// violation.
			assertEquals(ValidationException.class, e.getCause().getClass());
			assertEquals("age: must be greater than or equal to 1", e.getCause().getMessage());
		}
		// Still one: the refused call never reached the body.
		assertEquals(1, registered);
	}
}
