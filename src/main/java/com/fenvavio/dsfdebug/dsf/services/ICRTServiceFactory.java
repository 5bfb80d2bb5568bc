/*
 * Factory contract that builds a service for a given DSF session from free-form arguments.
 */
package com.fenvavio.dsfdebug.dsf.services;

import org.eclipse.cdt.dsf.service.DsfSession;

public interface ICRTServiceFactory {

    public ICRTDsfService createService(DsfSession session, Object... args);

}
