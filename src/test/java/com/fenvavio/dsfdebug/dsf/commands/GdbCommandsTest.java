package com.fenvavio.dsfdebug.dsf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DefaultDsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.cdt.dsf.gdb.service.GDBBackend;
import org.eclipse.cdt.dsf.gdb.service.command.GDBControl_7_2;
import org.eclipse.cdt.dsf.mi.service.MIDisassembly;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIInstruction;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoAddressInfo;
import com.fenvavio.dsfdebug.dsf.commands.mi.CRTMIInstruction;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.example.EclipseRuntime;

/** J8 and the info address command: the CRT commands, made by CRTCommandFactory, through a real gdb-multiarch on the sample firmware. */
class GdbCommandsTest {

	private static DsfSession session;
	private static GDBBackend backend;
	private static GDBControl_7_2 control;
	private static MIDisassembly disassembly;
	private static IDisassembly.IDisassemblyDMContext dmc;

	static class DisassemblyDmc extends AbstractDMContext implements IDisassembly.IDisassemblyDMContext {
		DisassemblyDmc(IDMContext parent) {
			super(parent.getSessionId(), new IDMContext[] { parent });
		}

		@Override
		public boolean equals(Object other) {
			return baseEquals(other);
		}

		@Override
		public int hashCode() {
			return baseHashCode();
		}
	}

	@BeforeAll
	static void startGdb() throws Exception {
		EclipseRuntime.start(Path.of("target", "eclipse-rt").toAbsolutePath());
		ILaunchConfigurationWorkingCopy config = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.fenvavio.dsfdebug.launchConfigurationType").newInstance(null, "firmware");
		config.setAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", "gdb-multiarch");
		config.setAttribute("org.eclipse.cdt.launch.PROGRAM_NAME", Path.of("target", "firmware", "firmware.elf").toAbsolutePath().toString());
		session = DsfSession.startSession(new DefaultDsfExecutor(), "test");
		backend = new GDBBackend(session, config);
		control = new GDBControl_7_2(session, config, new CRTCommandFactory());
		disassembly = new MIDisassembly(session);
		run(rm -> backend.initialize(rm));
		run(rm -> control.initialize(rm));
		run(rm -> disassembly.initialize(rm));
		GdbCommandsTest.<MIInfo>run(rm -> control.queueCommand(control.getCommandFactory().createMIFileExecAndSymbols(control.getContext(), backend.getProgramPath().toOSString()), rm));
		dmc = new DisassemblyDmc(control.getContext());
	}

	@AfterAll
	static void stopGdb() throws Exception {
		run(rm -> control.terminate(rm));
		run(rm -> disassembly.shutdown(rm));
		run(rm -> control.shutdown(rm));
		run(rm -> backend.shutdown(rm));
		DsfSession.endSession(session);
		session.getExecutor().shutdown();
	}

	static <V> V run(Consumer<DataRequestMonitor<V>> request) throws Exception {
		Query<V> query = new Query<V>() {
			@Override
			protected void execute(DataRequestMonitor<V> rm) {
				request.accept(rm);
			}
		};
		session.getExecutor().execute(query);
		return query.get(20, TimeUnit.SECONDS);
	}

	@Test
	void plainDisassemblyGivesInstructionsWithOpcodes() throws Exception {
		// the preference that makes CRTMIDataDisassemble ask for opcodes
		Activator.getDefault().getPreferenceStore().setValue("dontForceOpcodes", true);
		IInstruction[] code = run(rm -> disassembly.getInstructions(dmc, BigInteger.valueOf(0x1c), BigInteger.valueOf(0x2c), rm));
		assertEquals(7, code.length);
		assertInstanceOf(CRTMIInstruction.class, code[0]);
		assertEquals(BigInteger.valueOf(0x1c), code[0].getAdress());
		assertEquals("main", code[0].getFuntionName());
		assertEquals("ldr", code[0].getOpcode());
		assertEquals("04 4c", ((MIInstruction) code[0]).getRawOpcodes());
		assertEquals("increment", code[5].getFuntionName());
		assertEquals("adds r0, #1", code[5].getInstruction());
	}

	@Test
	void mixedDisassemblyGivesSourceLinesWithTheirInstructions() throws Exception {
		IMixedInstruction[] lines = run(rm -> disassembly.getMixedInstructions(dmc, BigInteger.valueOf(0x1c), BigInteger.valueOf(0x24), rm));
		assertTrue(lines[0].getFileName().endsWith("firmware.s"));
		assertEquals(25, lines[0].getLineNumber());
		IInstruction[] first = lines[0].getInstructions();
		assertEquals(1, first.length);
		assertEquals(BigInteger.valueOf(0x1c), first[0].getAdress());
		assertEquals("main", first[0].getFuntionName());
	}

	@Test
	void infoAddressGivesTheAddressOfASymbol() throws Exception {
		CLIDsfInfoAddressInfo info = run(rm -> control.queueCommand(new CLIDsfInfoAddress(control.getContext(), "counter"), rm));
		assertEquals("0x20000000", info.getAddress());
	}

	@Test
	void infoAddressOfAnUnknownSymbolFailsWithGdbsMessage() {
		ExecutionException e = assertThrows(ExecutionException.class,
				() -> GdbCommandsTest.<CLIDsfInfoAddressInfo>run(rm -> control.queueCommand(new CLIDsfInfoAddress(control.getContext(), "no_such_symbol"), rm)));
		assertEquals("No symbol \"no_such_symbol\" in current context.", ((CoreException) e.getCause()).getStatus().getMessage());
	}
}
