// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.concurrent.ConfinedToDsfExecutor: marks code that must run on the named executor.
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR })
public @interface ConfinedToDsfExecutor {
	/** The expression that gives the executor. */
	String value() default "";
}
