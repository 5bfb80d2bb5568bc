package com.fenvavio.dsfdebug.dsf.services;

/**
 * The source of a model-specific debug event of a CRT session: it names the session.
 */
public interface ICRTDebugEventInfo {

	String getEventSessionId();
}
