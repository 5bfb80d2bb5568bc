/*
 * Holds a GDB command control and an MI command factory, both given at construction, for
 * evaluating expressions; the two format patterns wrap an expression through String.format as its
 * address (&expr) or its size (sizeof(expr)).
 */
package com.fenvavio.dsfdebug.helpers;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;

public class MIExpression {

	private static final String ADDRESS_OF_FORMAT = "&%s"; //$NON-NLS-1$
	private static final String SIZE_OF_FORMAT = "sizeof(%s)"; //$NON-NLS-1$

	private IGDBControl fCommandControl;
	private CommandFactory fCommandFactory;

	public MIExpression(IGDBControl commandControl, CommandFactory commandFactory) {
		fCommandControl = commandControl;
		fCommandFactory = commandFactory;
	}

	public String evaluateExpression(String expression, RequestMonitor rm) throws MIException {
		return expression;
	}
}
