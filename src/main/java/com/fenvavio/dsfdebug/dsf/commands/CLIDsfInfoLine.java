/*
 * DSF CLI command that asks GDB which source line holds a given address and wraps the reply in a
 * CLIDsfInfoLineInfo, or yields null when there is no output.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoLineInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The "Info line" command.
 */
@SuppressWarnings("restriction")
public class CLIDsfInfoLine extends CLICommand<CLIDsfInfoLineInfo> {

    public CLIDsfInfoLine(IDMContext ctx, String address) {
        // The leading "*" makes GDB read the argument as an address, so "0x8000" becomes "info
        // line *0x8000".
        super(ctx, "info line *" + address);
    }

	public MIInfo getMIInfo(MIOutput out) {
        MIInfo info = null;
		if (out != null) {
			info = new CLIDsfInfoLineInfo(out);
		}
        return info;
    }

    @Override
	public CLIDsfInfoLineInfo getResult(MIOutput output) {
         return (CLIDsfInfoLineInfo) getMIInfo(output);
    }
}
