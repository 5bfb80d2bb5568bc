// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.service.DsfServiceEventHandler: marks the methods that receive session events.
package org.eclipse.cdt.dsf.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A public method with one parameter; it is called for each dispatched event of that type. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DsfServiceEventHandler {
}
