/*
 * Produces register values for a list-register-values command from a register description in text
 * form, preferring a passed-in string over the output's joined out-of-band records.
 * getMIRegisterValues parses the text into a StubRegister tree and flattens it. Each register is
 * then mapped to an index through StubDataService and its value rendered in the requested format.
 * The raw text and each resulting value are written to the plugin trace.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterValuesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;
import org.eclipse.cdt.dsf.mi.service.command.output.MIRegisterValue;

public class ProxyMIDataListRegisterValuesInfo extends MIDataListRegisterValuesInfo {
	
	private StringBuilder stubResult;
	/**
	 * getFormattedValue handles codes 0, 1, 2, 3 and 10, and passes the stub text through
	 * unchanged for any other code.
	 */
	private int format;
	private StubDataService fStubDataService;

	public ProxyMIDataListRegisterValuesInfo(MIOutput out, String stubMIResult, StubDataService stubDataService, int fmt) {
		super(out);
		fStubDataService =stubDataService;
		format = fmt;

		if (isDone()) {
			StringBuilder sb;

			if (stubMIResult != null) {
				sb = new StringBuilder(stubMIResult);
			} else {
				sb = new StringBuilder();
				MIOOBRecord[] oobrs = getMIOutput().getMIOOBRecords();
				if (oobrs != null) {
					for (int i = 0; i < oobrs.length; i++) {
						sb.append(oobrs[i].toString());
					}
				}
			}
			Activator.getDefault().trace(sb.toString());
			stubResult = sb;
		}
	}
	
	/**
	 * Reads decimal unless the lower-cased text starts with 0x, then hex. Text that cannot be
	 * parsed yields zero instead of an exception: "0X1F" gives 31, "abc" gives 0.
	 */
	private BigInteger getBigValue(String s) {
		BigInteger bi = BigInteger.ZERO;
		int radix = 10;
		
		String value = s.toLowerCase();
		
		if (value.startsWith("0x")) {
			radix = 16;
			value = value.substring(2);
		}
		
		try {
			bi = new BigInteger(value, radix);
		} catch (Exception e) { }
		
		return bi;
	}
	
	private String getFormattedValue(StubRegister register, int format) {
		String val = register.getValue();
		BigInteger bi;
		
		// For a stub value of "0x1f": format 0 gives "0x1f", 1 gives "037", 2 gives "11111", and 3
		// gives "31".
		switch (format) {
		case 0:
			bi = getBigValue(val);
			val = "0x" + bi.toString(16);
			break;
		case 1:
			bi = getBigValue(val);
			val = "0" + bi.toString(8);
			break;
		case 2:
			bi = getBigValue(val);
			val = bi.toString(2);
			break;
		case 3:
			bi = getBigValue(val);
			val = bi.toString(10);
			break;
		case 10:
			// raw bits shown as a float
			bi = getBigValue(val);
			// intValue keeps the low 32 bits, which are read as float bits, so 0x3f800000 becomes
			// "1.0".
			val = Float.toString(Float.intBitsToFloat(bi.intValue()));
			break;
		}
	
		return val;
	}
	
	public MIRegisterValue[] getMIRegisterValues() {
		StubRegister[] list = StubRegister.parse(getStubResult().toString());
		List<MIRegisterValue> response = getStubRegisterValues(list);
		MIRegisterValue[] array = response.toArray(new MIRegisterValue[response.size()]);
		for (int i = 0; i < array.length; i++) {
			Activator.getDefault().trace(array[i].toString());
		}
		return array;
	}
	
	private List<MIRegisterValue> getStubRegisterValues(StubRegister[] list) {
		List<MIRegisterValue> response = new ArrayList<MIRegisterValue>();
		for (StubRegister reg : list) {
			if (reg.isGroup()) {
				response.addAll(getStubRegisterValues(reg.getChildren()));
				continue;
			}
			
			// Registers with a gdb name are looked up by it, and the others by their stub name. A
			// negative index drops the register from the result, and groups contribute only their
			// children.
			int regno = -1;
			String gdbName = reg.getGdbName();
			if (gdbName != null) {
				regno = fStubDataService.getRegisterIndexFromGdbName(gdbName);
			} else {
				regno =  fStubDataService.getRegisterIndexFromStubName(reg.getName());
			}
			
			if (regno < 0) {
				continue;
			}
			
			response.add(new MIRegisterValue(regno, getFormattedValue(reg, format)));
		}
		return response;
	}
	
	public StringBuilder getStubResult() {
		return this.stubResult;
	}
	
}
