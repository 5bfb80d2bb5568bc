/*
 * Callback interface for delivering console text messages to a listener.
 */
package com.fenvavio.dsfdebug.dsf.console;

public interface IConsoleListener {
    void messageReceived(String msg);
}
