package com.fenvavio.debugcommon.interfaces;

/**
 * A kind of debug probe (emulator) that a debug stub serves.
 */
public interface IEmuProbeHandler {

	String getName();
}
