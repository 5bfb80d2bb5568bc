// Stand-in for the debug probe's GDB server (crt_emu_cm_redlink): its monitor ("mon ...") commands.
// The real server is the probe vendor's program and cannot be had.
package probe;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Runs one monitor command and gives its reply lines.
 */
final class Monitor {
	static final String COMPLETED = "Ni: monitor command completed.";
	private static final String[] CORE = { "r0", "r1", "r2", "r3", "r4", "r5", "r6", "r7", "r8", "r9", "r10",
			"r11", "r12", "sp", "lr", "pc", "xpsr" };
	private static final String[] EXCEPTIONS = { "ThreadMode", "Reset", "NMI", "HardFault", "MemManage", "BusFault",
			"UsageFault", null, null, null, null, "SVCall", "DebugMonitor", null, "PendSV", "SysTick" };

	private final Chip chip;
	private final String wire;

	Monitor(Chip chip, String wire) {
		this.chip = chip;
		this.wire = wire;
	}

	List<String> run(String command) {
		String cmd = command.trim();
		int space = cmd.indexOf(' ');
		String word = space < 0 ? cmd : cmd.substring(0, space);
		String rest = space < 0 ? "" : cmd.substring(space + 1).trim();
		List<String> lines = new ArrayList<>();
		switch (word) {
		case "capabilities":
			lines.add(chip.core + "/" + wire + "/" + chip.hwBreakpoints + "/4/LN");
			break;
		case "semihost":
			if (rest.equals("enable") || rest.equals("disable")) {
				lines.add("Semihosting " + rest + "d");
			} else {
				lines.add("Ee: 3: semihost takes enable or disable");
			}
			break;
		case "register_display":
			display(rest, lines);
			break;
		case "register_modify":
			modify(rest, lines);
			break;
		case "info,all":
			for (String line : chip.description.replaceAll("(?s)<!--.*?-->", "").split("\r?\n")) {
				if (!line.isBlank()) {
					lines.add(line);
				}
			}
			break;
		default:
			lines.add("Ee: 2: Unknown monitor command: " + cmd);
		}
		return lines;
	}

	private void display(String arg, List<String> lines) {
		if (arg.endsWith("!")) {
			arg = arg.substring(0, arg.length() - 1); // read now: the stand-in keeps no cache anyway
		}
		boolean fields = arg.endsWith("/");
		if (fields) {
			arg = arg.substring(0, arg.length() - 1);
		}
		if (arg.equals("*")) {
			for (Element inst : chip.instances) {
				lines.add((enabled(inst) ? "+" : "-") + Chip.id(inst));
			}
			return;
		}
		List<String> core = coreLines();
		if (arg.equals("core-all")) {
			lines.addAll(core);
			return;
		}
		for (String line : core) {
			if (line.substring(0, line.indexOf(" = ")).equalsIgnoreCase(arg)) {
				lines.add(line);
				return;
			}
		}
		String[] path = arg.split("\\.");
		Element inst = chip.instance(path[0]);
		Element e = resolve(inst, path);
		if (e == null) {
			lines.add("?" + arg + " = No such peripheral, register or field");
		} else if (e.getTagName().equals("register")) {
			lines.add(groupName(inst, e) + " {");
			register(inst, e, fields, lines);
			lines.add("}");
		} else if (e.getTagName().equals("field")) {
			Element reg = (Element) e.getParentNode();
			lines.add(groupName(inst, reg) + " {");
			lines.add(field(inst, reg, e, value(inst, reg)));
			lines.add("}");
		} else {
			group(inst, e, lines);
		}
	}

	private void modify(String arg, List<String> lines) {
		int eq = arg.indexOf('=');
		String path = eq < 0 ? arg : arg.substring(0, eq).trim();
		String text = eq < 0 ? "" : arg.substring(eq + 1).trim();
		Long value = number(text);
		for (int i = 0; i < CORE.length; i++) {
			if (CORE[i].equalsIgnoreCase(path)) {
				if (value == null) {
					lines.add("?" + path + " = Not a value: " + text);
				} else {
					chip.regs[i] = value & 0xffffffffL;
					display(CORE[i], lines);
				}
				return;
			}
		}
		String[] segments = path.split("\\.");
		Element inst = chip.instance(segments[0]);
		Element e = resolve(inst, segments);
		String tag = e == null ? "" : e.getTagName();
		if (!tag.equals("register") && !tag.equals("field")) {
			lines.add("?" + path + " = No such register or field");
			return;
		}
		Element reg = tag.equals("field") ? (Element) e.getParentNode() : e;
		Element en = chip.enumeration(e.getAttribute("enum"));
		for (Element c : en == null ? List.<Element>of() : Chip.children(en)) {
			if (c.getAttribute("name").equalsIgnoreCase(text)) {
				value = Chip.num(c.getAttribute("value"), 0);
			}
		}
		if (value == null) {
			lines.add("?" + path + " = Not a value: " + text);
		} else if (flag(e, "readOnly") || flag(reg, "readOnly")) {
			lines.add("?" + path + " = Read-only");
		} else if (!enabled(inst)) {
			lines.add("?" + path + " = " + Chip.id(inst) + " is disabled");
		} else {
			long old = value(inst, reg);
			if (tag.equals("field")) {
				int[] bits = bits(e);
				long mask = ((1L << (bits[0] - bits[1] + 1)) - 1) << bits[1];
				value = (old & ~mask) | ((value << bits[1]) & mask);
			}
			// The value is stored as written and shows up unchanged in the display below, whereas
			// a real peripheral register can read back differently from what was written.
			chip.put(Chip.address(location(inst), reg), chip.size(reg), value);
			lines.add(groupName(inst, reg) + " {");
			register(inst, reg, true, lines);
			lines.add("}");
		}
	}

	/** The element a path PERIPH[.GROUP][.REG[.FIELD]] names, or null. */
	private Element resolve(Element inst, String[] path) {
		Element e = inst == null ? null : chip.definition(inst);
		for (int i = 1; e != null && i < path.length; i++) {
			e = Chip.find(e, path[i]);
		}
		return e;
	}

	private List<String> coreLines() {
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < CORE.length; i++) {
			lines.add(CORE[i] + " = " + hex(chip.regs[i], 4));
		}
		int ex = (int) (chip.regs[Chip.XPSR] & 0x1ff);
		String name = ex >= 16 ? "IRQ" + (ex - 16) : EXCEPTIONS[ex] == null ? "Reserved" : EXCEPTIONS[ex];
		lines.add("IPSR = " + name + " [0x" + Integer.toHexString(ex) + "]");
		return lines;
	}

	/** A group with its registers and their fields; its register groups follow it as groups of their own. */
	private void group(Element inst, Element e, List<String> lines) {
		lines.add((e.getTagName().equals("registerGroup") ? Chip.id(e) : Chip.id(inst)) + " {");
		for (Element c : Chip.children(e)) {
			if (c.getTagName().equals("register")) {
				register(inst, c, true, lines);
			}
		}
		lines.add("}");
		for (Element c : Chip.children(e)) {
			if (c.getTagName().equals("registerGroup")) {
				group(inst, c, lines);
			}
		}
	}

	private void register(Element inst, Element reg, boolean fields, List<String> lines) {
		// A register flagged readVolatile still shows the stored bytes, which here change only
		// through writes, while on a real chip such a register can change between two reads.
		long v = value(inst, reg);
		lines.add((enabled(inst) ? "" : "!") + (flag(reg, "readVolatile") ? "~" : "") + Chip.id(reg) + " = "
				+ (binary(reg) ? "0b" + Long.toBinaryString(v) : hex(v, chip.size(reg))));
		for (Element f : fields ? Chip.children(reg) : List.<Element>of()) {
			if (f.getTagName().equals("field")) {
				lines.add(field(inst, reg, f, v));
			}
		}
	}

	private String field(Element inst, Element reg, Element f, long regValue) {
		int[] bits = bits(f);
		long v = (regValue >>> bits[1]) & ((1L << (bits[0] - bits[1] + 1)) - 1);
		String text = binary(f) ? "0b" + Long.toBinaryString(v) : "0x" + Long.toHexString(v);
		Element en = chip.enumeration(f.getAttribute("enum"));
		for (Element c : en == null ? List.<Element>of() : Chip.children(en)) {
			if (Chip.num(c.getAttribute("value"), -1) == v) {
				text = c.getAttribute("name") + " [" + text + "]";
				break;
			}
		}
		return "-" + (enabled(inst) ? "" : "!") + (flag(f, "readVolatile") || flag(reg, "readVolatile") ? "~" : "")
				+ Chip.id(f) + " = " + text;
	}

	private long value(Element inst, Element reg) {
		return chip.get(Chip.address(location(inst), reg), chip.size(reg));
	}

	private static String groupName(Element inst, Element reg) {
		Element parent = (Element) reg.getParentNode();
		return parent.getTagName().equals("registerGroup") ? Chip.id(parent) : Chip.id(inst);
	}

	/** {hi, lo} of a field offset "[hi:lo]" or "[bit]". */
	private static int[] bits(Element f) {
		String[] parts = f.getAttribute("offset").replaceAll("[\\[\\]\\s]", "").split(":");
		int hi = (int) Chip.num(parts[0], 0);
		return new int[] { hi, parts.length > 1 ? (int) Chip.num(parts[1], 0) : hi };
	}

	private static long location(Element inst) {
		return Chip.num(inst.getAttribute("location"), 0);
	}

	private static boolean enabled(Element inst) {
		return !"false".equals(inst.getAttribute("enabled"));
	}

	/** A register or field shown in binary: its value goes in binary, as the plug-in reads it for that format. */
	private static boolean binary(Element e) {
		return "binary".equals(e.getAttribute("format"));
	}

	private static boolean flag(Element e, String name) {
		return "true".equals(e.getAttribute(name));
	}

	private static String hex(long v, int size) {
		return String.format("0x%0" + (2 * size) + "x", size >= 8 ? v : v & ((1L << (8 * size)) - 1));
	}

	/** A value typed by the user: 0x-hex, 0b-binary or decimal, optionally signed; null if none. */
	private static Long number(String text) {
		String t = text.replaceFirst("^[-+]", "");
		try {
			long v = t.matches("0[xX].+") ? Long.parseLong(t.substring(2), 16)
					: t.matches("0[bB].+") ? Long.parseLong(t.substring(2), 2) : Long.parseLong(t);
			return text.startsWith("-") ? -v : v;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
