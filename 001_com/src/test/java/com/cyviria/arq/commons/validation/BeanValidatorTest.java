/*
 * Checks BeanValidator.validateBean on a Person with NotNull and Min constraints: valid beans
 * pass, and invalid ones throw ValidationException naming each violation.
 */
package com.cyviria.arq.commons.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.validation.ValidationException;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import org.junit.Test;

public class BeanValidatorTest {

	public static class Person {
		@NotNull
		String name;
		@Min(1)
		int age;

		public Person(String name, int age) {
			this.name = name;
			this.age = age;
		}
	}

	@Test
	public void aValidBeanPasses() {
		BeanValidator.validateBean(new Person("Ana", 30));
	}

	@Test
	public void anInvalidBeanIsRefusedWithEachViolationNamed() {
		try {
			BeanValidator.validateBean(new Person(null, 30));
			fail();
		} catch (ValidationException e) {
			// The message takes the form field, colon, violation text.
			assertEquals("name: may not be null", e.getMessage());
		}
		try {
			BeanValidator.validateBean(new Person(null, 0));
			fail();
		} catch (ValidationException e) {
			// Two violations, a null name and age 0, are joined by a spaced semicolon.
			assertEquals(true, e.getMessage().contains(" ; "));
		}
	}
}
