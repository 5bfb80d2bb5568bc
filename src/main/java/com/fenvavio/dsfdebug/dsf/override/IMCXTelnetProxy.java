/*
 * Accepts an IMCXTelnetListener, through setStreamListener, to receive its stream's text.
 */
package com.fenvavio.dsfdebug.dsf.override;

public interface IMCXTelnetProxy {

	void setStreamListener(IMCXTelnetListener listener);
}
