/*
 * Empty local business interface that the warm-up singleton EJB implements.
 */
package com.cyviria.arq.commons.warmup;

import javax.ejb.Local;

@Local
public interface WarmUpExecutorEJBService {
    /* Sin metodos. */
}
