// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryBytesInfo: the reply of -data-read-memory-bytes.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.math.BigInteger;

import org.eclipse.debug.core.model.MemoryByte;

/**
 * GDB answers "memory=[{begin,offset,end,contents},...]" with the readable parts of the range; a
 * part's offset is from the start of the range. The bytes that no part holds are not readable.
 */
public class MIDataReadMemoryBytesInfo extends MIInfo {

	private final MemoryByte[] fBlock;

	public MIDataReadMemoryBytesInfo(MIOutput output, int size) {
		super(output);
		fBlock = new MemoryByte[size];
		for (int i = 0; i < size; i++)
			fBlock[i] = new MemoryByte((byte) 0, (byte) 0);
		MIValue memory = getResultValue("memory"); //$NON-NLS-1$
		if (memory instanceof MIList)
			for (MIValue part : ((MIList) memory).getMIValues())
				if (part instanceof MITuple)
					readPart((MITuple) part);
	}

	private void readPart(MITuple part) {
		long offset = 0;
		String contents = ""; //$NON-NLS-1$
		for (MIResult result : part.getMIResults()) {
			String value = result.getMIValue() instanceof MIConst ? ((MIConst) result.getMIValue()).getString() : ""; //$NON-NLS-1$
			if ("offset".equals(result.getVariable())) //$NON-NLS-1$
				offset = value.startsWith("0x") ? new BigInteger(value.substring(2), 16).longValue() : Long.parseLong(value); //$NON-NLS-1$
			else if ("contents".equals(result.getVariable())) //$NON-NLS-1$
				contents = value;
		}
		for (int i = 0; i + 1 < contents.length(); i += 2) {
			long index = offset + i / 2;
			if (index >= 0 && index < fBlock.length)
				fBlock[(int) index] = new MemoryByte((byte) Integer.parseInt(contents.substring(i, i + 2), 16),
						(byte) (MemoryByte.READABLE | MemoryByte.WRITABLE));
		}
	}

	public MemoryByte[] getMIMemoryBlock() {
		return fBlock;
	}
}
