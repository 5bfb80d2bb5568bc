/*
 * Callback interface through which implementers receive text via send.
 */
package com.fenvavio.dsfdebug.dsf.override;

public interface IMCXTelnetListener {
	void send(String text);

}
