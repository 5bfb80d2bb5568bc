/*
 * Marker interface for this plugin's DSF services, adding nothing to IDsfService.
 */
package com.fenvavio.dsfdebug.dsf.services;

import org.eclipse.cdt.dsf.service.IDsfService;

public interface ICRTDsfService extends IDsfService {
}
