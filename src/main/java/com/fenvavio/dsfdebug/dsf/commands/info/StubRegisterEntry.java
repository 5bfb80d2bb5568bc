/*
 * Splits peripheral list text into lines and makes one entry per line, where a leading '+' marks
 * the entry as enabled.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import java.util.ArrayList;

public class StubRegisterEntry {
	private String      name;
	private boolean		enabled;
	
	/**
	 * A line ends at a LF, a CRLF, or a literal backslash-n pair in the text.
	 */
	private static final String fNewlinePattern = "\n|\r\n|(\\\\n)";

	/**
	 * Returns the first exact, case-sensitive name match, or null if none matches.
	 */
	static public StubRegisterEntry findRegister(StubRegisterEntry[] array, String name) {
		for (StubRegisterEntry current : array) {
			if (current.name.equals(name)) {
				return current;
			}
		}
		return null;
	}

	static public StubRegisterEntry[] parse(String registerText) {
		ArrayList<StubRegisterEntry> registerList = new ArrayList<StubRegisterEntry>();
		
		String[] lineArray = registerText.split(fNewlinePattern);
		for (String registerInfoString : lineArray) {
			registerList.add(new StubRegisterEntry(registerInfoString));		
		}
		
		return registerList.toArray(new StubRegisterEntry[registerList.size()]);
	}
	

    StubRegisterEntry(String stubline)
    {
        // The first character is dropped as a marker only when more follows: "+uart" gives "uart",
        // enabled; "-spi" gives "spi", disabled; "x" and "" keep their text and are disabled.
        if (stubline.length() > 1)
        {
            enabled = (stubline.charAt(0) == '+');
            name    = stubline.substring(1);
        }
        else
        {
        	name = stubline;
        	enabled = false;
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
