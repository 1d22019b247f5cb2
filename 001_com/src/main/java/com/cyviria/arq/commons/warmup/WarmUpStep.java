package com.cyviria.arq.commons.warmup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Clases anotadas con esta anotacion seran creadas y ejecutadas como parte 
 * del "warmup process".<br>
 * <br>
 * Las clases anotadas deben tener un constructor sin parametros y deben heredar
 * de la interface {@link WarmUpStepInteface}<br>
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface WarmUpStep {

    /**
     * A higher priority runs earlier. NO_PRIORITY (0) places the step by beforeStepClass or
     * afterStepClass instead.
     */
    int MAX_PRIORITY = Integer.MAX_VALUE;
    int MIN_PRIORITY = 1;
    int NO_PRIORITY = 0;
    /**
     * The interface itself stands for "no step given". It equals the default of beforeStepClass
     * and afterStepClass.
     */
    Class<? extends WarmUpStepInteface> NULL_STEP_CLASS = WarmUpStepInteface.class;

    /** Indica una prioridad particular para la ejecucion del paso. */
    int priority() default MIN_PRIORITY;
    
    /** Indica que el paso se ejecute antes que el paso indicado. */
    Class<? extends WarmUpStepInteface> beforeStepClass() default WarmUpStepInteface.class;
    
    /** Indica que el paso se ejecute despues que el paso indicado. */
    Class<? extends WarmUpStepInteface> afterStepClass() default WarmUpStepInteface.class;
}
