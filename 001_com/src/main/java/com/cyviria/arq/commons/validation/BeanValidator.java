package com.cyviria.arq.commons.validation;

import java.util.Iterator;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

/**
 * Validator para beans anotados con las anotaciones de Bean Validation.
 */
public final class BeanValidator {
    /**
     * One factory is built when the class loads and shared by every call; each validateBean call
     * takes a validator from it.
     */
    private static ValidatorFactory factory = Validation.buildDefaultValidatorFactory();

    private BeanValidator() {
        // Para prevenir la instanciacion de esta clase.
    }

    /**
     * Valida el bean especificado.
     * 
     * @param bean     el bean a validar.
     * @throws ValidationException si el bean no es valido.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void validateBean(final Object bean) throws ValidationException {
        final Validator validator = factory.getValidator();
        final Set violations = validator.validate(bean);
        if (!violations.isEmpty()) {
            // All violations go into one message, such as "name: must not be null ; age: must be
            // greater than 0". Their order follows the set's iteration order.
            final String exceptionMessage = getExceptionMessage(violations);
            throw new ValidationException(exceptionMessage);
        }
    }

    private static String getExceptionMessage(final Set violations) {
        final StringBuilder msg = new StringBuilder();
        for (final Object violation : violations) {
            // Entries that are not ConstraintViolation instances are skipped and add nothing to
            // the message.
            if (violation != null && violation instanceof ConstraintViolation) {
                appendMessage(msg, (ConstraintViolation) violation);
            }
        }
        return msg.toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void appendMessage(final StringBuilder msg, 
                                      final ConstraintViolation constraintViolation) {
        // The separator goes only between entries, so the message never starts with " ; ".
        if (msg.length() > 0) {
            msg.append(" ; ");
        }
        msg.append(getPropertyName(constraintViolation))
           .append(": ")
           .append(constraintViolation.getMessage());
    }

    /**
     * Retorna el ultimo nodo del path de la propiedad, o vacio si no es posible.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static String getPropertyName(final ConstraintViolation constraintViolation) {
        Object value;
        final Iterator iterator = constraintViolation.getPropertyPath().iterator();
        while (iterator.hasNext()) {
            value = iterator.next();
            // Only the last path node is used, so "address.street" gives "street". An empty path,
            // or a null last node, gives an empty name.
            if (value != null && !iterator.hasNext()) {
                return value.toString();
            }
        }
        return "";
    }

}
