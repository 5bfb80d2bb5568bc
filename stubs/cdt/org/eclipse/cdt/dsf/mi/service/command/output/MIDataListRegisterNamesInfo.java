// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo: the reply of -data-list-register-names.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/** register-names=["r0","r1",...]; the index is the register number, "" for a number without a register. */
public class MIDataListRegisterNamesInfo extends MIInfo {

	private final String[] fRegisterNames;

	public MIDataListRegisterNamesInfo(MIOutput output) {
		super(output);
		List<String> names = new ArrayList<>();
		MIValue value = isDone() ? getResultValue("register-names") : null; //$NON-NLS-1$
		if (value instanceof MIList)
			for (MIValue name : ((MIList) value).getMIValues())
				if (name instanceof MIConst)
					names.add(((MIConst) name).getString());
		fRegisterNames = names.toArray(new String[names.size()]);
	}

	public String[] getRegisterNames() {
		return fRegisterNames;
	}
}
