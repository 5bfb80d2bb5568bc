// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterValuesInfo: the reply of -data-list-register-values.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/** register-values=[{number="0",value="0x1"},...]. */
public class MIDataListRegisterValuesInfo extends MIInfo {

	private final MIRegisterValue[] fRegisterValues;

	public MIDataListRegisterValuesInfo(MIOutput output) {
		super(output);
		List<MIRegisterValue> values = new ArrayList<>();
		MIValue list = isDone() ? getResultValue("register-values") : null; //$NON-NLS-1$
		if (list instanceof MIList) {
			for (MIValue item : ((MIList) list).getMIValues()) {
				if (!(item instanceof MITuple))
					continue;
				String number = null;
				String value = null;
				for (MIResult result : ((MITuple) item).getMIResults()) {
					if (!(result.getMIValue() instanceof MIConst))
						continue;
					if ("number".equals(result.getVariable())) //$NON-NLS-1$
						number = ((MIConst) result.getMIValue()).getString();
					else if ("value".equals(result.getVariable())) //$NON-NLS-1$
						value = ((MIConst) result.getMIValue()).getString();
				}
				if (number != null)
					values.add(new MIRegisterValue(Integer.parseInt(number.trim()), value));
			}
		}
		fRegisterValues = values.toArray(new MIRegisterValue[values.size()]);
	}

	public MIRegisterValue[] getMIRegisterValues() {
		return fRegisterValues;
	}
}
