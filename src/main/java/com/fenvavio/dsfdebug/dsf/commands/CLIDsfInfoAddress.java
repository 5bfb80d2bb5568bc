/*
 * DSF CLI command that runs GDB "info address" on the given argument and wraps the reply in a
 * CLIDsfInfoAddressInfo, or yields null when there is no output.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoAddressInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * The "Info address" command.
 */
@SuppressWarnings("restriction")
public class CLIDsfInfoAddress extends CLICommand<CLIDsfInfoAddressInfo> {

    public CLIDsfInfoAddress(IDMContext ctx, String address) {
        // The argument is appended after a single space, so "main" becomes "info address main".
        super(ctx, "info address " + address);
    }

	public MIInfo getMIInfo(MIOutput out) {
        MIInfo info = null;
		if (out != null) {
			info = new CLIDsfInfoAddressInfo(out);
		}
        return info;
    }

    @Override
	public CLIDsfInfoAddressInfo getResult(MIOutput output) {
         return (CLIDsfInfoAddressInfo) getMIInfo(output);
    }
}
