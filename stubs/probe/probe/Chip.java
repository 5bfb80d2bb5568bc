// Stand-in for the debug probe's GDB server (crt_emu_cm_redlink): the chip behind the probe, its
// core registers, memory and peripherals. The real server is the probe vendor's program and cannot
// be had.
package probe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A Cortex-M chip made from its description: the core registers r0-r12,
 * sp, lr, pc, xpsr, and a memory region for each memory and peripheral instance.
 */
final class Chip {
	static final int PC = 15;
	static final int XPSR = 16;

	private static final class Region {
		final long base;
		final byte[] data;
		final boolean flash;

		Region(long base, int size, boolean flash) {
			this.base = base;
			this.data = new byte[size];
			this.flash = flash;
		}
	}

	final String name;
	/** The core and its number of hardware breakpoints, from the info element. */
	final String core;
	final int hwBreakpoints;
	/** The description as read, for "mon info,all". */
	final String description;
	final long[] regs = new long[17];
	/** Peripheral and memory instances, in document order. */
	final List<Element> instances = new ArrayList<>();
	private final Element root;
	private final List<Region> regions = new ArrayList<>();
	private final int defRegSize;

	Chip(String chipName, Path file) throws Exception {
		description = Files.readString(file);
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
		defRegSize = (int) num(root.getAttribute("defRegSize"), 4);
		Element info = (Element) root.getElementsByTagName("info").item(0);
		String chip = info != null ? info.getAttribute("chip") : "";
		name = chip.isEmpty() ? chipName : chip;
		core = info != null ? info.getAttribute("core") : "";
		hwBreakpoints = (int) num(info != null ? info.getAttribute("hwBreakpoints") : "", 0);

		for (Element e : all("*")) {
			if (e.getTagName().equals("peripheralInstance") || e.getTagName().equals("memoryInstance")) {
				Element def = definition(e);
				if (def == null) {
					throw new Exception("no definition " + e.getAttribute("derived_from") + " for " + e.getAttribute("id"));
				}
				instances.add(e);
				regions.add(new Region(num(e.getAttribute("location"), 0), (int) num(def.getAttribute("size"), 0),
						"Flash".equalsIgnoreCase(def.getAttribute("type"))));
			}
		}
		reset();
	}

	/**
	 * A reset: every peripheral register takes its reset value, sp and pc come from the vector
	 * table at 0 and 4, xpsr has only the Thumb bit.
	 */
	void reset() {
		for (Element inst : instances) {
			if (inst.getTagName().equals("peripheralInstance")) {
				long base = num(inst.getAttribute("location"), 0);
				Arrays.fill(region(base).data, (byte) 0);
				NodeList registers = definition(inst).getElementsByTagName("register");
				for (int i = 0; i < registers.getLength(); i++) {
					Element reg = (Element) registers.item(i);
					put(address(base, reg), size(reg), num(reg.getAttribute("resetValue"), 0));
				}
			}
		}
		Arrays.fill(regs, 0);
		regs[13] = get(0, 4);
		regs[14] = 0xffffffffL;
		regs[PC] = get(4, 4) & ~1L;
		regs[XPSR] = 0x01000000L;
	}

	// ---- memory

	private Region region(long addr) {
		for (Region r : regions) {
			if (addr >= r.base && addr < r.base + r.data.length) {
				return r;
			}
		}
		return null;
	}

	boolean isFlash(long addr) {
		Region r = region(addr);
		return r != null && r.flash;
	}

	/** Reads up to len bytes (fewer at the end of a region), or null if addr is not mapped. */
	byte[] read(long addr, int len) {
		Region r = region(addr);
		if (r == null) {
			return null;
		}
		int from = (int) (addr - r.base);
		return Arrays.copyOfRange(r.data, from, Math.min(from + len, r.data.length));
	}

	/** Writes the bytes; false if they do not all fall in one region. */
	boolean write(long addr, byte[] bytes) {
		Region r = region(addr);
		if (r == null || addr + bytes.length > r.base + r.data.length) {
			return false;
		}
		System.arraycopy(bytes, 0, r.data, (int) (addr - r.base), bytes.length);
		return true;
	}

	/** A little-endian value of size bytes; 0 where nothing is mapped. */
	long get(long addr, int size) {
		byte[] b = read(addr, size);
		long v = 0;
		for (int i = (b == null ? 0 : b.length) - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	void put(long addr, int size, long value) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (value >>> (8 * i));
		}
		write(addr, b);
	}

	// ---- the description

	List<Element> all(String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = root.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list;
	}

	static String id(Element e) {
		return e.hasAttribute("id") ? e.getAttribute("id") : e.getAttribute("displayName");
	}

	Element instance(String id) {
		for (Element e : instances) {
			if (id(e).equalsIgnoreCase(id)) {
				return e;
			}
		}
		return null;
	}

	/** The peripheral or memory an instance is derived from. */
	Element definition(Element instance) {
		String from = instance.getAttribute("derived_from");
		for (Element e : all("*")) {
			if ((e.getTagName().equals("peripheral") || e.getTagName().equals("memory")) && id(e).equalsIgnoreCase(from)) {
				return e;
			}
		}
		return null;
	}

	Element enumeration(String id) {
		for (Element e : all("enumeration")) {
			if (id(e).equals(id)) {
				return e;
			}
		}
		return null;
	}

	/** A register group, register or field of parent by id, also inside register groups. */
	static Element find(Element parent, String id) {
		for (Element c : children(parent)) {
			if (id(c).equalsIgnoreCase(id)) {
				return c;
			}
		}
		for (Element c : children(parent)) {
			if (c.getTagName().equals("registerGroup")) {
				Element e = find(c, id);
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}

	/** The address of a register: the instance base plus the offsets of its register groups and its own. */
	static long address(long base, Element reg) {
		long addr = base;
		for (Element e = reg; e.getTagName().equals("register") || e.getTagName().equals("registerGroup");
				e = (Element) e.getParentNode()) {
			addr += num(e.getAttribute("offset"), 0);
		}
		return addr;
	}

	int size(Element reg) {
		return (int) num(reg.getAttribute("size"), defRegSize);
	}

	/** An attribute number, 0x-hex or decimal; def when empty. */
	static long num(String text, long def) {
		return text == null || text.isEmpty() ? def : Long.decode(text.trim());
	}
}
