// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIThreadListIdsInfo: the reply of -thread-list-ids.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.util.ArrayList;
import java.util.List;

/** "thread-ids={thread-id="1",...},current-thread-id="1",number-of-threads="1"". */
public class MIThreadListIdsInfo extends MIInfo {

	public MIThreadListIdsInfo(MIOutput output) {
		super(output);
	}

	/** GDB's ids of the threads. */
	public String[] getStrThreadIds() {
		List<String> ids = new ArrayList<>();
		MIValue value = getResultValue("thread-ids"); //$NON-NLS-1$
		if (value instanceof MITuple)
			for (MIResult result : ((MITuple) value).getMIResults())
				if ("thread-id".equals(result.getVariable()) && result.getMIValue() instanceof MIConst) //$NON-NLS-1$
					ids.add(((MIConst) result.getMIValue()).getString());
		return ids.toArray(new String[ids.size()]);
	}
}
