/*
 * Turns the table input into rows. When the input is a TargetElementDB with a database root, the
 * rows are the elements that findType returns for the variable type from that root; any other
 * input, or a missing root, gives an empty table.
 */
package com.fenvavio.dsfdebug.launch;

import com.fenvavio.config.target.TargetElement;
import com.fenvavio.config.target.TargetElementDB;
import com.fenvavio.utils.xmlparser.AbstractXMLElement;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The rows of the options table: the variables of a debug configuration.
 */
public class OptionTableContentProvider implements IStructuredContentProvider
{
    @Override
    public Object[] getElements(Object inputElement)
    {
        TargetElement root = (inputElement instanceof TargetElementDB) ? ((TargetElementDB) inputElement).getDB() : null;
        return (root != null) ? AbstractXMLElement.findType(root, TargetElement.iTYPE_VARIABLE) : new Object[0];
    }
}
