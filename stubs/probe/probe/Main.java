// Stand-in for the debug probe's GDB server (crt_emu_cm_redlink): the probe, its server and the
// chip behind it. The real one is the probe vendor's program and cannot be had.
package probe;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Reads the options, opens the message (and SWV) connection and serves GDB's Remote Serial
 * Protocol on stdin/stdout until GDB closes the pipe.
 */
public class Main {
	static final String PROBE_SERIAL = "FVSTUB0001";
	static final String PROBE_DESCRIPTION = "Probe stand-in";

	private static OutputStream msgOut;
	private static Socket swvSocket;

	public static void main(String[] args) throws IOException {
		// stdout carries only RSP bytes: anything printed by mistake goes to stderr
		OutputStream rspOut = new FileOutputStream(FileDescriptor.out);
		System.setOut(System.err);

		int msgPort = 0;
		int swvPort = 0;
		String chipName = null;
		String wire = "";
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--probelist")) {
				System.err.flush();
				rspOut.write(String.format("probe 1 %s %s%n", PROBE_SERIAL, PROBE_DESCRIPTION).getBytes(StandardCharsets.US_ASCII));
				rspOut.flush();
				return;
			} else if (arg.startsWith("-msg-port=")) {
				msgPort = Integer.parseInt(arg.substring(10));
			} else if (arg.startsWith("-swv-port=")) {
				swvPort = Integer.parseInt(arg.substring(10));
			} else if (arg.startsWith("-wire=")) {
				wire = arg.substring(6);
			} else if (arg.startsWith("-p") && arg.length() > 2) {
				chipName = arg.substring(2);
			} else if (arg.equals("--flash-driver-reset") || arg.equals("--telnet")) {
				i++; // the value is a separate token
			}
			// -e<index>, -cache=disable and anything else: accepted and ignored
		}

		if (msgPort > 0) {
			try {
				msgOut = new Socket(InetAddress.getLoopbackAddress(), msgPort).getOutputStream();
			} catch (IOException e) {
				System.err.println("probe stand-in: no message connection on port " + msgPort + ": " + e.getMessage());
			}
		}

		Chip chip;
		try {
			if (chipName == null) {
				throw new IOException("no chip given (-p<CHIP>)");
			}
			Path dir = Path.of(System.getProperty("probe.dir", "."));
			chip = new Chip(chipName, dir.resolve(chipName + ".xml"));
		} catch (Exception e) {
			message("Ee: 1: Cannot read the chip description: " + e.getMessage());
			System.err.println("probe stand-in: cannot read the chip description: " + e.getMessage());
			System.exit(1);
			return;
		}
		message("Nc: Connected: probe stand-in, chip " + chip.name);

		if (swvPort > 0) {
			try {
				swvSocket = new Socket(InetAddress.getLoopbackAddress(), swvPort);
				message("Ni: SWV connected on port " + swvPort);
			} catch (IOException e) {
				// no SWV then
			}
		}

		new Rsp(chip, wire, System.in, rspOut).run();
		System.exit(0);
	}

	/** True when a message connection is open. */
	static boolean hasMessageConnection() {
		return msgOut != null;
	}

	/** Writes one message line ("XY: text") to the message connection. */
	static synchronized void message(String line) {
		if (msgOut == null) {
			return;
		}
		try {
			msgOut.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			msgOut.flush();
		} catch (IOException e) {
			msgOut = null;
		}
	}
}
