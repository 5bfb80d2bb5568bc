package com.fenvavio.dsfdebug.launch;

/**
 * What the options table asks of the page that shows it.
 */
public interface IOptionTableModifierCallback
{
    /** The column of a column property, -1 when there is none. */
    int getColumnNumber(String property);

    boolean isModifiable(int column);

    /** An option was edited. */
    void tableDataModified();

    /** Whether the selected emulator is one of the probes (comma-separated regular expressions) an option is for. */
    boolean doesProbeMatch(String probe);
}
