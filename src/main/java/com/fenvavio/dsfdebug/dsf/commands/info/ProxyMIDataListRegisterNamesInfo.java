/*
 * Supplies register names for a list-register-names command from a register description in text
 * form. That text is the passed-in string, or else the output's out-of-band records joined
 * together. getRegisterList parses it with StubRegister.parse into a flat list of name pairs.
 * getRegisterNames then filters those pairs by the requested register numbers through
 * StubDataService, or returns every name when no numbers or service were given. The text is parsed
 * again on each call.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import com.fenvavio.debugcommon.stub.StubRegister;
import com.fenvavio.dsfdebug.dsf.services.StubDataService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.dsf.mi.service.command.output.MIDataListRegisterNamesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class ProxyMIDataListRegisterNamesInfo extends MIDataListRegisterNamesInfo {

	/**
	 * Stays null when the command is not done, and the getters call toString on it, so they need a
	 * done command.
	 */
	private StringBuilder stubResult;
	private int[] regnos;
	private StubDataService fStubDataService;
	
	public ProxyMIDataListRegisterNamesInfo(MIOutput out, String stubMIResult, StubDataService stubDataService, int[] regnos) {
		super(out);
		fStubDataService = stubDataService;
		this.regnos = regnos;

		if (isDone()) {
			StringBuilder sb;

			// A provided result takes precedence over the output's own records.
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

			stubResult = sb;
		}
	}
	
	/**
	 * Linear search on getGdbname, so a mapping without a gdb name is matched by its plain name.
	 */
	private boolean containsReg(RegisterNameMapping[] regs, final String gdbname) {
		for (final RegisterNameMapping rnm : regs) {
			if (gdbname.equals(rnm.getGdbname())) return true;
		}
		
		return false;
	}
	
	public RegisterNameMapping[] getRegisterList() {
		StubRegister[] list = StubRegister.parse(getStubResult().toString());
		List<RegisterNameMapping> response = getRegisters(list);
		return response.toArray(new RegisterNameMapping[response.size()]);
	}
	
	@Override
	public String[] getRegisterNames() {
		final RegisterNameMapping[] regs = getRegisterList();
		final List<String> response = new ArrayList<String>();
		// With numbers given, the output follows the order of regnos, and any number whose name is
		// missing from the parsed list is dropped. Example: regnos {3, 1}, mapping to names r3 and
		// r1 that are both present, gives ["r3", "r1"].
		if (fStubDataService != null && regnos != null && regnos.length > 0) {
			for (int i = 0; i < regnos.length; i++) {
				String gdbname = fStubDataService.getRegisterGdbNameFromIndex(regnos[i]);
				if (containsReg(regs, gdbname)) {
					response.add(gdbname);
				}
			}
		} else {
			for (final RegisterNameMapping rnm : regs) {
				response.add(rnm.getGdbname());
			}
		}
		
		return response.toArray(new String[response.size()]);
	}
	
	/**
	 * Flattens the tree depth first. Each group is replaced in place by its children, and entries
	 * flagged isNotRegister are skipped. The rest keep both their gdb name and stub name.
	 */
	private List<RegisterNameMapping> getRegisters(StubRegister[] list) {
		List<RegisterNameMapping> response = new ArrayList<RegisterNameMapping>();
		for (StubRegister reg : list) {
			if (reg.isGroup()) {
				response.addAll(getRegisters(reg.getChildren()));
				continue;
			}
			
			if(reg.isNotRegister()) {
				continue;
			}
			
			response.add(new RegisterNameMapping(reg.getGdbName(), reg.getName()));
		}
		return response;
	}
	
	public StringBuilder getStubResult() {
		return this.stubResult;
	}
}
