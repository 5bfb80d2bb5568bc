// Stand-in for the debug probe's GDB server (crt_emu_cm_redlink): the GDB Remote Serial Protocol
// side. The real server is the probe vendor's program and cannot be had.
package probe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves GDB (extended remote) for the chip. No instruction is executed: a continue stops at the
 * first breakpoint held (in insertion order) that is not at the pc, or runs until GDB interrupts; a
 * step moves the pc over one Thumb instruction.
 */
final class Rsp {
	private static final String TRAP = "T05thread:1;";
	private static final String INTERRUPTED = "T02thread:1;";
	private static final String TARGET_XML;
	static {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><!DOCTYPE target SYSTEM \"gdb-target.dtd\">"
				+ "<target version=\"1.0\"><architecture>arm</architecture><feature name=\"org.gnu.gdb.arm.m-profile\">");
		for (int i = 0; i <= 12; i++) {
			xml.append("<reg name=\"r" + i + "\" bitsize=\"32\" regnum=\"" + i + "\"/>");
		}
		xml.append("<reg name=\"sp\" bitsize=\"32\" type=\"data_ptr\" regnum=\"13\"/>"
				+ "<reg name=\"lr\" bitsize=\"32\" regnum=\"14\"/>"
				+ "<reg name=\"pc\" bitsize=\"32\" type=\"code_ptr\" regnum=\"15\"/>"
				+ "<reg name=\"xpsr\" bitsize=\"32\" regnum=\"16\"/></feature></target>");
		TARGET_XML = xml.toString();
	}

	private final Chip chip;
	private final Monitor monitor;
	private final InputStream in;
	private final OutputStream out;
	private boolean ack = true;
	private boolean alive = true;
	private boolean running;
	/** Breakpoints in insertion order: {type (0 software, 1 hardware), address}. */
	private final List<long[]> breakpoints = new ArrayList<>();

	Rsp(Chip chip, String wire, InputStream in, OutputStream out) {
		this.chip = chip;
		this.monitor = new Monitor(chip, wire);
		this.in = in;
		this.out = out;
	}

	/** Serves packets until GDB closes the pipe. */
	void run() throws IOException {
		int c;
		while ((c = in.read()) >= 0) {
			if (c == 0x03) {
				if (running) {
					running = false;
					send(INTERRUPTED);
				}
				continue;
			}
			if (c != '$') {
				continue; // acks, and anything between packets
			}
			StringBuilder packet = new StringBuilder();
			int sum = 0;
			while ((c = in.read()) >= 0 && c != '#') {
				packet.append((char) c);
				sum += c;
			}
			int hi = in.read();
			int lo = in.read();
			if (lo < 0) {
				return;
			}
			if (ack) {
				boolean good = Character.digit(hi, 16) * 16 + Character.digit(lo, 16) == (sum & 0xff);
				out.write(good ? '+' : '-');
				out.flush();
				if (!good) {
					continue;
				}
			}
			String reply;
			try {
				reply = handle(packet.toString());
			} catch (RuntimeException e) {
				reply = "E01"; // a malformed packet
			}
			if (reply != null) {
				send(reply);
			}
		}
	}

	/** The reply to a packet, or null when there is none (yet). */
	private String handle(String p) {
		switch (p.isEmpty() ? ' ' : p.charAt(0)) {
		case '!':
		case 'H':
		case 'T':
			return "OK";
		case '?':
			return alive ? TRAP : "W00";
		case 'g': {
			StringBuilder sb = new StringBuilder();
			for (long r : chip.regs) {
				sb.append(hex(le(r)));
			}
			return sb.toString();
		}
		case 'G':
			for (int i = 0; i < chip.regs.length && 1 + 8 * i + 8 <= p.length(); i++) {
				chip.regs[i] = word(p.substring(1 + 8 * i, 9 + 8 * i));
			}
			return "OK";
		case 'p': {
			int n = Integer.parseInt(p.substring(1), 16);
			return n < chip.regs.length ? hex(le(chip.regs[n])) : "E01";
		}
		case 'P': {
			int eq = p.indexOf('=');
			int n = Integer.parseInt(p.substring(1, eq), 16);
			if (n >= chip.regs.length) {
				return "E01";
			}
			chip.regs[n] = word(p.substring(eq + 1));
			return "OK";
		}
		case 'm': {
			String[] a = p.substring(1).split(",");
			byte[] data = chip.read(Long.parseLong(a[0], 16), Integer.parseInt(a[1], 16));
			return data == null || data.length == 0 ? "E01" : hex(data);
		}
		case 'M':
		case 'X': {
			int colon = p.indexOf(':');
			String[] a = p.substring(1, colon).split(",");
			long addr = Long.parseLong(a[0], 16);
			String text = p.substring(colon + 1);
			return write(addr, p.charAt(0) == 'M' ? unhex(text) : unescape(text)) ? "OK" : "E01";
		}
		case 'Z':
		case 'z':
			return breakpoint(p);
		case 'c':
			if (p.length() > 1) {
				chip.regs[Chip.PC] = Long.parseLong(p.substring(1), 16);
			}
			return resume();
		case 's':
			if (p.length() > 1) {
				chip.regs[Chip.PC] = Long.parseLong(p.substring(1), 16);
			}
			return step();
		case 'D':
			alive = false;
			breakpoints.clear();
			return "OK";
		case 'k':
			alive = false;
			breakpoints.clear();
			return null;
		case 'v':
			return v(p);
		case 'q':
			return q(p);
		case 'Q':
			if (p.equals("QStartNoAckMode")) {
				send("OK");
				ack = false;
				return null;
			}
			return "";
		default:
			return "";
		}
	}

	private String v(String p) {
		if (p.equals("vCont?")) {
			return "vCont;c;C;s;S";
		} else if (p.startsWith("vCont;")) {
			char action = p.charAt(6);
			return action == 's' || action == 'S' ? step() : action == 'c' || action == 'C' ? resume() : "E01";
		} else if (p.startsWith("vRun;")) {
			// a reset: the program in flash starts again
			breakpoints.clear();
			chip.reset();
			alive = true;
			running = false;
			return TRAP;
		} else if (p.startsWith("vKill")) {
			alive = false;
			breakpoints.clear();
			return "OK";
		}
		return "";
	}

	private String q(String p) {
		if (p.startsWith("qSupported")) {
			return "PacketSize=4000;qXfer:features:read+;QStartNoAckMode+;vContSupported+";
		} else if (p.startsWith("qXfer:features:read:")) {
			String[] a = p.substring(20).split(":");
			if (!a[0].equals("target.xml")) {
				return "E00";
			}
			String[] range = a[1].split(",");
			int offset = Integer.parseInt(range[0], 16);
			int end = Math.min(TARGET_XML.length(), offset + Integer.parseInt(range[1], 16));
			return (end >= TARGET_XML.length() ? "l" : "m") + TARGET_XML.substring(Math.min(offset, end), end);
		} else if (p.equals("qAttached") || p.startsWith("qAttached:")) {
			return "1";
		} else if (p.equals("qfThreadInfo")) {
			return alive ? "m1" : "l";
		} else if (p.equals("qsThreadInfo")) {
			return "l";
		} else if (p.equals("qC")) {
			return "QC1";
		} else if (p.startsWith("qSymbol")) {
			return "OK";
		} else if (p.startsWith("qRcmd,")) {
			String command = new String(unhex(p.substring(6)), StandardCharsets.UTF_8);
			List<String> lines = monitor.run(command);
			// the reply and its end marker go to the message connection before GDB gets its OK
			if (Main.hasMessageConnection()) {
				for (String line : lines) {
					Main.message(line);
				}
				Main.message(Monitor.COMPLETED);
			} else {
				for (String line : lines) {
					send("O" + hex((line + "\n").getBytes(StandardCharsets.UTF_8)));
				}
			}
			return "OK";
		}
		return "";
	}

	private String breakpoint(String p) {
		String[] a = p.substring(1).split(",");
		int type = Integer.parseInt(a[0]);
		long addr = Long.parseLong(a[1], 16);
		if (type > 1) {
			return "";
		}
		breakpoints.removeIf(b -> b[0] == type && b[1] == addr);
		if (p.charAt(0) == 'Z') {
			if (type == 1 && breakpoints.stream().filter(b -> b[0] == 1).count() >= chip.hwBreakpoints) {
				return "E01";
			}
			breakpoints.add(new long[] { type, addr });
		}
		return "OK";
	}

	private String resume() {
		for (long[] b : breakpoints) {
			if (b[1] != chip.regs[Chip.PC]) {
				// Only the pc moves to the breakpoint's address; the other registers and memory
				// stay as they were, whereas a real core reaches a breakpoint by running the code
				// before it and changes them on the way.
				chip.regs[Chip.PC] = b[1];
				return TRAP;
			}
		}
		// Nothing changes while running: registers and memory stay as they were until the 0x03
		// interrupt, unlike a real target, whose program keeps running in that time.
		running = true; // until GDB interrupts
		return null;
	}

	private String step() {
		// Only the instruction's length is read: a branch, a load or store, or a register write
		// has no effect here, unlike a real core, where the pc and other registers after a step
		// follow what the instruction did.
		long pc = chip.regs[Chip.PC];
		// 32-bit Thumb instructions start with a halfword 0b11101..., 0b11110... or 0b11111...
		chip.regs[Chip.PC] = pc + (chip.get(pc, 2) >= 0xe800 ? 4 : 2);
		return TRAP;
	}

	private boolean write(long addr, byte[] data) {
		if (data.length == 0) {
			return true;
		}
		if (!chip.write(addr, data)) {
			return false;
		}
		if (chip.isFlash(addr)) {
			Main.message(String.format("Pb: %d bytes written to flash at 0x%08x", data.length, addr));
		}
		return true;
	}

	private void send(String payload) {
		StringBuilder sb = new StringBuilder("$");
		int sum = 0;
		for (char c : payload.toCharArray()) {
			if (c == '$' || c == '#' || c == '}' || c == '*') {
				sb.append('}');
				sum += '}';
				c ^= 0x20;
			}
			sb.append(c);
			sum += c;
		}
		sb.append(String.format("#%02x", sum & 0xff));
		try {
			out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			System.exit(0); // GDB is gone
		}
	}

	private static byte[] le(long v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	private static long word(String hex) {
		byte[] b = unhex(hex);
		long v = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] unhex(String hex) {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** The binary data of an X packet: '}' escapes the next byte (xor 0x20). */
	private static byte[] unescape(String text) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			b.write(c == '}' && i + 1 < text.length() ? text.charAt(++i) ^ 0x20 : c);
		}
		return b.toByteArray();
	}
}
