// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.commands.MIDataListRegisterValues: "-data-list-register-values <format> [numbers]".
package org.eclipse.cdt.dsf.mi.service.command.commands;

import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IStack.IFrameDMContext;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterValuesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/** The format is 0 hexadecimal, 1 octal, 2 binary, 3 decimal, 4 raw or 5 natural. */
public class MIDataListRegisterValues extends MICommand<MIDataListRegisterValuesInfo> {

	private static final String FORMATS = "xotdrN"; //$NON-NLS-1$

	public MIDataListRegisterValues(IFrameDMContext ctx, int fmt) {
		this(ctx, fmt, null);
	}

	public MIDataListRegisterValues(IFrameDMContext ctx, int fmt, int[] regnos) {
		this((IDMContext) ctx, fmt, regnos);
	}

	private MIDataListRegisterValues(IDMContext ctx, int fmt, int[] regnos) {
		// A format outside 0 to 5 makes charAt throw StringIndexOutOfBoundsException in this stub,
		// unlike CDT, which falls back to hexadecimal.
		super(ctx, "-data-list-register-values", toStrings(String.valueOf(FORMATS.charAt(fmt)), regnos)); //$NON-NLS-1$
	}

	static String[] toStrings(String first, int[] numbers) {
		int n = numbers != null ? numbers.length : 0;
		int offset = first != null ? 1 : 0;
		String[] strings = new String[offset + n];
		if (first != null)
			strings[0] = first;
		for (int i = 0; i < n; i++)
			strings[offset + i] = Integer.toString(numbers[i]);
		return strings;
	}

	@Override
	public MIInfo getResult(MIOutput output) {
		return new MIDataListRegisterValuesInfo(output);
	}
}
