// Stand-in for Eclipse CDT's org.eclipse.cdt.dsf.mi.service.command.output.MIConst: a C-string constant in GDB/MI output.
package org.eclipse.cdt.dsf.mi.service.command.output;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class MIConst extends MIValue {

	private String fCString = ""; //$NON-NLS-1$

	/** The text as GDB wrote it between the quotes, escapes included. */
	public String getCString() {
		return fCString;
	}

	public void setCString(String str) {
		fCString = str;
	}

	/** The text with its C escapes translated. */
	public String getString() {
		return getString(fCString);
	}

	/** Translates the C escapes of GDB's C-strings; octal escapes are bytes of UTF-8 text. */
	public static String getString(String cstring) {
		if (cstring.indexOf('\\') < 0)
			return cstring;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < cstring.length()) {
			char c = cstring.charAt(i++);
			if (c != '\\' || i == cstring.length()) {
				bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
				continue;
			}
			c = cstring.charAt(i++);
			switch (c) {
			case 'n': bytes.write('\n'); break;
			case 't': bytes.write('\t'); break;
			case 'r': bytes.write('\r'); break;
			case 'a': bytes.write(7); break;
			case 'b': bytes.write('\b'); break;
			case 'f': bytes.write('\f'); break;
			case 'v': bytes.write(11); break;
			case 'e': bytes.write(27); break;
			default:
				if (c >= '0' && c <= '7') {
					int value = c - '0';
					for (int n = 0; n < 2 && i < cstring.length() && cstring.charAt(i) >= '0' && cstring.charAt(i) <= '7'; n++)
						value = value * 8 + cstring.charAt(i++) - '0';
					bytes.write(value);
				} else {
					bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
				}
			}
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		return '"' + fCString + '"';
	}
}
