/*
 * Checks disassembly and the symbol-address command against one live GDB session that every test
 * shares. launchToMain starts the workbench, launches the sample configuration, waits until the
 * target is suspended at main, and then caches the disassembly service, its container context and
 * the GDB control. No test resumes the target, so all of them read from the same stop at main.
 * Each request runs through LaunchTest.run on the session's DSF executor and blocks for its
 * result. terminate ends the launch before stopping the workbench.
 */
package com.fenvavio.dsfdebug.dsf.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.concurrent.ExecutionException;

import org.eclipse.cdt.dsf.debug.service.IDisassembly;
import org.eclipse.cdt.dsf.debug.service.IInstruction;
import org.eclipse.cdt.dsf.debug.service.IMixedInstruction;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.dsfdebug.TestWorkbench;
import com.fenvavio.dsfdebug.dsf.commands.info.CLIDsfInfoAddressInfo;
import com.fenvavio.dsfdebug.dsf.commands.mi.CRTMIInstruction;
import com.fenvavio.dsfdebug.dsf.override.CRTCommandFactory;
import com.fenvavio.dsfdebug.dsf.override.LaunchTest;
import com.fenvavio.dsfdebug.example.SampleLaunch;

/**
 * Disassembly and the info address command: the session's disassembly service and CRTCommandFactory, on a debug session of the
 * sample firmware suspended at main, launched behind the licence check.
 */
class GdbCommandsTest {

	private static GdbLaunch launch;
	private static IDisassembly disassembly;
	/**
	 * The launch's container context, cast to the disassembly context type that getInstructions
	 * and getMixedInstructions take as the process to disassemble.
	 */
	private static IDisassembly.IDisassemblyDMContext dmc;
	private static IGDBControl control;

	@BeforeAll
	static void launchToMain() throws Exception {
		TestWorkbench.start();
		// LaunchTest.launch reads its configuration from this static field, so the field must be
		// assigned before launch is called.
		LaunchTest.config = SampleLaunch.create();
		launch = LaunchTest.launch();
		// Polls until the run control reports the container suspended and $pc is at main. The
		// services fetched below are only used once the target has stopped there.
		LaunchTest.waitSuspendedAtMain(launch);
		disassembly = LaunchTest.service(launch, IDisassembly.class);
		dmc = (IDisassembly.IDisassemblyDMContext) LaunchTest.container(launch);
		control = LaunchTest.service(launch, IGDBControl.class);
	}

	@AfterAll
	static void terminate() throws Exception {
		// launch is still null if launchToMain failed before or inside LaunchTest.launch; skipping
		// terminate in that case still lets the workbench stop.
		if (launch != null) {
			LaunchTest.terminate(launch);
		}
		TestWorkbench.stop();
	}

	/**
	 * Queues the factory's info address command for the symbol on the GDB control and waits for
	 * the parsed reply. When GDB answers with an error, Query.get throws an ExecutionException
	 * whose cause is a CoreException, and the unknown-symbol test relies on this.
	 */
	static CLIDsfInfoAddressInfo infoAddress(String symbol) throws Exception {
		// The cast throws ClassCastException unless the session's control was built with a
		// CRTCommandFactory.
		CRTCommandFactory factory = (CRTCommandFactory) control.getCommandFactory();
		return LaunchTest.run(launch, rm -> control.queueCommand(factory.createCLIDsfAddressInfo(control.getContext(), symbol), rm));
	}

	@Test
	void plainDisassemblyGivesInstructionsWithOpcodes() throws Exception {
		// the preference that makes CRTMIDataDisassemble ask for opcodes
		Activator.getDefault().getPreferenceStore().setValue("dontForceOpcodes", true);
		// Nothing resets the preference, so it stays set for the rest of the shared workbench. The
		// range 0x1c to 0x2c covers sixteen bytes, which the assertions expect as seven
		// instructions: main at index 0 and increment by index 5.
		IInstruction[] code = LaunchTest.run(launch, rm -> disassembly.getInstructions(dmc, BigInteger.valueOf(0x1c), BigInteger.valueOf(0x2c), rm));
		assertEquals(7, code.length);
		assertInstanceOf(CRTMIInstruction.class, code[0]);
		assertEquals(BigInteger.valueOf(0x1c), code[0].getAdress());
		assertEquals("main", code[0].getFuntionName());
		assertEquals("ldr", code[0].getOpcode());
		assertEquals("increment", code[5].getFuntionName());
		assertEquals("adds r0, #1", code[5].getInstruction());
	}

	@Test
	void mixedDisassemblyGivesSourceLinesWithTheirInstructions() throws Exception {
		IMixedInstruction[] lines = LaunchTest.run(launch, rm -> disassembly.getMixedInstructions(dmc, BigInteger.valueOf(0x1c), BigInteger.valueOf(0x24), rm));
		assertTrue(lines[0].getFileName().endsWith("firmware.s"));
		assertEquals(25, lines[0].getLineNumber());
		IInstruction[] first = lines[0].getInstructions();
		assertEquals(1, first.length);
		assertEquals(BigInteger.valueOf(0x1c), first[0].getAdress());
		assertEquals("main", first[0].getFuntionName());
	}

	@Test
	void infoAddressGivesTheAddressOfASymbol() throws Exception {
		// getAddress gives the address as hex text, so it is compared as a string.
		assertEquals("0x20000000", infoAddress("counter").getAddress());
	}

	@Test
	void infoAddressOfAnUnknownSymbolFailsWithGdbsMessage() {
		// Query.get wraps the failed request monitor in an ExecutionException, and the cause's
		// status message carries GDB's error text word for word.
		ExecutionException e = assertThrows(ExecutionException.class, () -> infoAddress("no_such_symbol"));
		assertEquals("No symbol \"no_such_symbol\" in current context.", ((CoreException) e.getCause()).getStatus().getMessage());
	}
}
