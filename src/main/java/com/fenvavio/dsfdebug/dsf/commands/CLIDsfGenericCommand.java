/*
 * DSF CLI command that sends an arbitrary command string unchanged and wraps the reply in a
 * CLIDsfGenericCommandInfo.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfGenericCommandInfo;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.command.ICommandControlService;
import org.eclipse.cdt.dsf.mi.service.command.commands.CLICommand;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * A generic CLI command.
 */
public class CLIDsfGenericCommand extends CLICommand<CLIDsfGenericCommandInfo> {

    public CLIDsfGenericCommand(ICommandControlService.ICommandControlDMContext ctx, String strCmd) {
    	super(ctx, strCmd);
    }

    public CLIDsfGenericCommand(IDMContext ctx, String strCmd) {
        super(ctx, strCmd);
    }

    public MIInfo getMIInfo(MIOutput out) {
        MIInfo info = null;
		// A null output yields a null info, so getResult also returns null instead of throwing.
		if (out != null) {
			info = new CLIDsfGenericCommandInfo(out);
		}
        return info;
    }

    @Override
	public CLIDsfGenericCommandInfo getResult(MIOutput output) {
         // The cast cannot fail, because getMIInfo only builds a CLIDsfGenericCommandInfo or
         // returns null.
         return (CLIDsfGenericCommandInfo) getMIInfo(output);
    }
}
