package com.fenvavio.dsfdebug.register.model;

import org.eclipse.cdt.dsf.debug.service.IRegisters;

/**
 * The Crt extension of IRegisters.  It currently does not add any methods to the base interface.
 * 
 */
public interface ICRTRegisters extends IRegisters {
}
