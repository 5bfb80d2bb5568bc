/*
 * DSF CLI command that runs GDB "info symbol" on the given argument and wraps the reply in a
 * CLIDsfInfoSymbolInfo, or yields null when there is no output.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoSymbolInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The "Info symbol" command.
 */
@SuppressWarnings("restriction")
public class CLIDsfInfoSymbol extends CLICommand<CLIDsfInfoSymbolInfo> {

    public CLIDsfInfoSymbol(IDMContext ctx, String symbol) {
        // The argument is passed as typed, so "0x8000" becomes "info symbol 0x8000".
        super(ctx, "info symbol " + symbol);
    }

	public MIInfo getMIInfo(MIOutput out) {
        MIInfo info = null;
		if (out != null) {
			info = new CLIDsfInfoSymbolInfo(out);
		}
        return info;
    }

    @Override
	public CLIDsfInfoSymbolInfo getResult(MIOutput output) {
         return (CLIDsfInfoSymbolInfo) getMIInfo(output);
    }
}
