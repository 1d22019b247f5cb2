package com.cyviria.arq.commons.timer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for manage TimerControllers parameters.
 * 
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TimerControllerProperties {

  /**
   * Defines the delayInterval in milliseconds for execute the annotated
   * {@link TimerController} class.
   * 
   * @return the interval.
   */
  public long delayInterval() default 5000;

  /**
   * @return True if the action is to be performed immediately.
   */
  public boolean inmediate() default false;

  /**
   * Indicates whether the {@link TimerController} should be enabled at startup.
   * 
   * @return True if the {@link TimerController} should be enabled at startup.
   */
  public boolean enableOnStart() default false;

}
