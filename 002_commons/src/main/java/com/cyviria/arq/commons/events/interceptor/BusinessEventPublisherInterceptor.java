package com.cyviria.arq.commons.events.interceptor;

import com.cyviria.arq.commons.events.beans.BusinessEvent;
import com.cyviria.arq.commons.events.exceptions.MapperNotFoundException;
import com.cyviria.arq.commons.events.mappers.BusinessEventMappersManager;
import com.cyviria.arq.commons.events.mappers.IBusinessEventMapper;
import com.cyviria.arq.commons.events.transport.JMSEventPublisher;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>BusinessEventPublisherInterceptor</code> es una clase cuya finalidad es recibir las
 * invocaciones de los metodos de negocio y, una vez ejecutado el metodo, publicar un evento
 * de negocio construido a partir de los parametros y del valor de retorno de la invocacion,
 * usando el <code>IBusinessEventMapper</code> asociado al evento.
 * 
 * Los errores al publicar el evento se registran en el log y no afectan el resultado de la invocacion.
 * 
 */
public class BusinessEventPublisherInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(BusinessEventPublisherInterceptor.class);

    @AroundInvoke
    public Object publishEvent(InvocationContext ctx) throws Exception {
        // The business method runs first; if it throws, the exception propagates and no event is
        // published.
        Object result = ctx.proceed();

        // Every step of publishing sits in this try, so a failure is only logged and the caller
        // still gets the method's result.
        try {
            long startTs = System.currentTimeMillis();
            BusinessEvent be = InterceptorHelper.createBusinessEvent(ctx);
            // A name with no bound mapper lands in the MapperNotFoundException handler below.
            IBusinessEventMapper mapper = BusinessEventMappersManager.getMapper(be.getEventName());
            // Properties are added before the body is built; both come from the same mapper,
            // result and parameters.
            InterceptorHelper.addBusinessProperties(be, mapper, result, ctx.getParameters());
            be.setBody(mapper.parseElementFromMethodExecution(result, ctx.getParameters()));
            JMSEventPublisher.getInstance().sendEvent(be);

            if (logger.isDebugEnabled()) {
                long time = System.currentTimeMillis() - startTs;
                logger.debug(new StringBuilder("EventPublisher took ").append(time).append("ms to publish the message.")
                        .toString());
            }

        } catch (MapperNotFoundException e) {
            // Same handling as the general case; it only keeps the missing-mapper failure as a
            // separate catch.
            logger.error(new StringBuilder().append("Can't publish a business event for the ")
                    .append(ctx.getMethod().getName()).append(" invocation.").toString(), e);

        } catch (Exception e) {
            logger.error(new StringBuilder().append("Can't publish a business event for the ")
                    .append(ctx.getMethod().getName()).append(" invocation.").toString(), e);
        }

        return result;
    }


}
