/*
 * Around-invoke interceptor that runs Bean Validation on each non-null argument before the
 * intercepted method runs, and on its non-null return value afterwards. Any violation surfaces as
 * a ValidationException carrying the joined violation messages.
 */
package com.cyviria.arq.commons.validation;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.validation.ValidationException;

/**
 * Interceptor utilizado para interceptar la invocación a métodos de servicios (EJBs) que 
 * ameriten validación de entradas y/o salidas.
 */
public class BeanValidatorInterceptor {
    
    @AroundInvoke
    public Object cache(InvocationContext ctx) throws ValidationException, Exception {
        Object[] parameters = ctx.getParameters();
        
        validateParameters(parameters);
        
        // Reached only if every argument passed, so an invalid argument stops the call before the
        // target executes.
        Object returnObject = ctx.proceed();
        
        if (returnObject != null) {
            BeanValidator.validateBean(returnObject);
        }
        
        return returnObject;
    }
    
    private void validateParameters(Object[] parameters) {
        if (parameters != null) {
            for (Object obj : parameters) {
                if (obj != null) {
                    BeanValidator.validateBean(obj);
                }
            }   
        }        
    }
}
