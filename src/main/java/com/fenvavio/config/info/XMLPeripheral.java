package com.fenvavio.config.info;

/**
 * An element of a chip description (the reply to "mon info,all").
 */
public class XMLPeripheral {

	// Element tags
	public static final String sTYPE_PERIPHERAL_INSTANCE = "peripheralInstance"; //$NON-NLS-1$
	public static final String sTYPE_MEMORY_INSTANCE = "memoryInstance"; //$NON-NLS-1$
	public static final String sTYPE_PERIPHERAL = "peripheral"; //$NON-NLS-1$
	public static final String sTYPE_MEMORY = "memory"; //$NON-NLS-1$
	public static final String sTYPE_REGISTER = "register"; //$NON-NLS-1$
	public static final String sTYPE_FIELD = "field"; //$NON-NLS-1$
}
