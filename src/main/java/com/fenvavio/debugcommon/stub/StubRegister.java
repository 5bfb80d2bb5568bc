package com.fenvavio.debugcommon.stub;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One entry of the stub's reply to "register_display" or "register_modify": a group of entries,
 * or a register or field with its value. One entry per line, blank lines skipped:
 * <pre>
 * group := FLAGS NAME " {"  entries  "}"
 * leaf  := FLAGS NAME ["/" GDBNAME] " = " VALUE [" [" ALT "]"]
 * FLAGS := "-" a field, not a register; "!" disabled; "~" volatile; "?" error, VALUE is the message
 * </pre>
 * VALUE is a number (0x hex or decimal) or, for a field with an enumeration, its name; ALT then
 * holds the number. Lines of any other form are no entries.
 */
public class StubRegister {

	private static final String FLAGS = "-!~?"; //$NON-NLS-1$
	private static final String ASSIGN = " = "; //$NON-NLS-1$
	private static final StubRegister[] NONE = new StubRegister[0];

	private final String name;
	private final String gdbName;
	private final String value;
	private final String altValue;
	private final String flags;
	private final StubRegister[] children;

	private StubRegister(String name, String gdbName, String value, String altValue, String flags, StubRegister[] children) {
		this.name = name;
		this.gdbName = gdbName;
		this.value = value;
		this.altValue = altValue;
		this.flags = flags;
		this.children = children;
	}

	public static StubRegister[] parse(String text) {
		return parse(text, 5);
	}

	/**
	 * @param fmt the MI format numeric values are given in: 0 hex, 1 octal, 2 binary, 3 decimal;
	 *            any other (5, natural) keeps the stub's text
	 * @return the top-level entries, never null
	 */
	public static StubRegister[] parse(String text, int fmt) {
		return parseEntries(text.split("\r?\n"), new int[] { 0 }, fmt); //$NON-NLS-1$
	}

	// Reads entries from lines[next[0]] up to the "}" that closes the group, or the end
	private static StubRegister[] parseEntries(String[] lines, int[] next, int fmt) {
		List<StubRegister> entries = new ArrayList<StubRegister>();
		while (next[0] < lines.length) {
			String line = lines[next[0]++].trim();
			if (line.equals("}")) { //$NON-NLS-1$
				break;
			}
			int nameStart = 0;
			while (nameStart < line.length() && FLAGS.indexOf(line.charAt(nameStart)) >= 0) {
				nameStart++;
			}
			String flags = line.substring(0, nameStart);
			String body = line.substring(nameStart);
			int assign = body.indexOf(ASSIGN);
			if (body.endsWith("{") && body.length() > 1) { //$NON-NLS-1$
				entries.add(new StubRegister(body.substring(0, body.length() - 1).trim(), null, null, null, flags,
						parseEntries(lines, next, fmt)));
			} else if (assign > 0) {
				String[] names = body.substring(0, assign).trim().split("/", 2); //$NON-NLS-1$
				String value = body.substring(assign + ASSIGN.length()).trim();
				String altValue = null;
				int alt = value.lastIndexOf(" ["); //$NON-NLS-1$
				if (flags.indexOf('?') < 0 && alt > 0 && value.endsWith("]")) { //$NON-NLS-1$
					altValue = value.substring(alt + 2, value.length() - 1).trim();
					value = value.substring(0, alt).trim();
				}
				entries.add(new StubRegister(names[0], names.length > 1 ? names[1] : null, format(value, fmt), altValue,
						flags, null));
			}
		}
		return entries.toArray(new StubRegister[entries.size()]);
	}

	private static String format(String value, int fmt) {
		if (fmt < 0 || fmt > 3 || !value.matches("0[xX][0-9a-fA-F]+|[0-9]+")) { //$NON-NLS-1$
			return value;
		}
		BigInteger number = value.length() > 1 && (value.charAt(1) == 'x' || value.charAt(1) == 'X')
				? new BigInteger(value.substring(2), 16) : new BigInteger(value);
		switch (fmt) {
		case 0:
			return "0x" + number.toString(16); //$NON-NLS-1$
		case 1:
			return "0" + number.toString(8); //$NON-NLS-1$
		case 2:
			return number.toString(2);
		default:
			return number.toString();
		}
	}

	/**
	 * The first entry named name, ignoring case, looking at each entry before the entries of its
	 * group; null when there is none or regs is null.
	 */
	public static StubRegister findRegister(StubRegister[] regs, String name) {
		if (regs == null || name == null) {
			return null;
		}
		for (StubRegister reg : regs) {
			if (name.equalsIgnoreCase(reg.name)) {
				return reg;
			}
			StubRegister found = findRegister(reg.children, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	/** The register's name in GDB, null when the stub gives none. */
	public String getGdbName() {
		return gdbName;
	}

	/** The value text; null for a group. */
	public String getValue() {
		return value;
	}

	/** The numeric value where the value text is a name, else null. */
	public String getAltValue() {
		return altValue;
	}

	public boolean isGroup() {
		return children != null;
	}

	/** The entries of a group; none for a register or field. */
	public StubRegister[] getChildren() {
		return (children != null) ? children : NONE;
	}

	/** A field of the register before it, not a register. */
	public boolean isNotRegister() {
		return flags.indexOf('-') >= 0;
	}

	public boolean isDisabled() {
		return flags.indexOf('!') >= 0;
	}

	public boolean isVolatile() {
		return flags.indexOf('~') >= 0;
	}

	/** Throws with the stub's message when the stub could not read this entry. */
	public void checkError() throws StubRegisterException {
		if (flags.indexOf('?') >= 0) {
			throw new StubRegisterException(value);
		}
	}

	/** Equal when name, value, flags and the entries of a group are. */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StubRegister)) {
			return false;
		}
		StubRegister other = (StubRegister) obj;
		return Objects.equals(name, other.name) && Objects.equals(value, other.value) && flags.equals(other.flags)
				&& Arrays.equals(children, other.children);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, value, flags);
	}

	@Override
	public String toString() {
		return flags + name + (isGroup() ? " " + Arrays.toString(children) : ASSIGN + value); //$NON-NLS-1$
	}
}
