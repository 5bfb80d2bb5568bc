package com.fenvavio.dsfdebug.dsf.services;

import com.fenvavio.config.info.InfolistDB;
import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.peripheral.model.data.PeripheralInstance;
import com.fenvavio.utils.xmlparser.IXMLElement;
import com.fenvavio.utils.xmlparser.XMLParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * StubInfoDatabase wraps the infolist decoded from the stub info data.
 * Peripheral related classes query this to get info.
 */

public class StubInfoDatabase {

	/**
	 * Kind codes passed to PeripheralInstance; they also fix the order of the three groups in the
	 * instance array.
	 */
	public static final int PERIPHERAL_INSTANCE 		= 0;
	public static final int MEMORY_INSTANCE 			= 1;
	public static final int COPROC_INSTANCE 			= 2;

	PeripheralInstance[] fPeripheralInstances;
	InfolistDB fInfolist = new InfolistDB();

	 /**
	  * The stub data is trimmed and its XML prolog and epilog are removed before parsing; the
	  * class name is passed as the stream name.
	  */
	 public StubInfoDatabase(String stubData) {
		// Parse the XML data from the stub, without prolog and epilog
		fInfolist.createFromStream(
				new ByteArrayInputStream(
						XMLParser.removeXMLPrologEpiLog(
								stubData.trim()).getBytes()), this.getClass().getSimpleName());
        
        // Convert the infolist into an array of peripheral instances		 
		fPeripheralInstances = createPeripheralInstances(fInfolist);
	}
	
	/**
	 * Safe to call twice; the second call finds fInfolist null.
	 */
	public void dispose() {
		if (fInfolist != null)
			fInfolist.dispose();
		fInfolist = null;
	}
	
	private PeripheralInstance[] createPeripheralInstances(InfolistDB infolist) {
        Object[] peripherals = infolist.getPeripherals();
        // No peripherals section means no instances at all: callers get null, not an empty array.
        if (peripherals == null) {
            return null;
        }
        
        Object[] infoList = infolist.getInfoList();
        Object[] normalPeripheralInstances = getPeripheralInstances(infoList);
        Object[] coprocPeripheralInstances = getCoProcessorInstances(infoList);
        Object[] memPeripheralInstances = getMemoryInstances(infoList);
        
        // Layout is normal peripherals first, then coprocessors, then memory. For example 3, 1 and
        // 2 of each give indices 0-2, 3 and 4-5.
        PeripheralInstance[] instances = new PeripheralInstance[normalPeripheralInstances.length+coprocPeripheralInstances.length+memPeripheralInstances.length];
        int index = 0;
        for (int i= 0; i < normalPeripheralInstances.length; i++) {
        	instances[index++] = newInstance(peripherals, infoList, (XMLPeripheral) normalPeripheralInstances[i], PERIPHERAL_INSTANCE);
        }
        for (int i= 0; i < coprocPeripheralInstances.length; i++) {
            instances[index++] = newInstance(peripherals, infoList, (XMLPeripheral) coprocPeripheralInstances[i], COPROC_INSTANCE);
        }
        for (int i= 0; i < memPeripheralInstances.length; i++) {
            instances[index++] = newInstance(peripherals, infoList, (XMLPeripheral) memPeripheralInstances[i], MEMORY_INSTANCE);
        }	
        return instances;
	}
    
    /*
     * Search all the peripheral/peripheral_instances in the xml document to find the base peripheral 
     * with the given id, descending into children.
     */
    private XMLPeripheral findPeripheralId(Object[] peripherals, String id) {
        if (id == null) {
            return null;
        }
        for (int i = 0; i < peripherals.length; i++) {	
            XMLPeripheral p = (XMLPeripheral) peripherals[i];
            int type = p.getType();
            // Only element types 2 and 14 can be a base; the id comparison ignores case, and a
            // missing id compares as an empty string.
            if ((type == 2 || type == 14) && id.equalsIgnoreCase(p.getProperty("id", new String()))) { //$NON-NLS-1$
                return p;
            }

            // Depth-first search: a match inside the children of an earlier element wins over
            // later siblings.
            if (p.hasChildren()) {
                XMLPeripheral result = findPeripheralId(p.getChildren(), id);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /*
     * Return the co peripheral defined in the passed infolist
     */
    private Object[] getCoProcessorInstances(Object[] infolist) {
        // Type 3 elements are split between this list and the normal peripheral list, so each one
        // lands in exactly one of them.
        Object[] peripheralInstances = IXMLElement.findType(infolist, 3);
        ArrayList coprocList = new ArrayList();
        for (int i = 0; i < peripheralInstances.length; i++) {
            if (isCoProcessor(peripheralInstances[i])) {
                coprocList.add(peripheralInstances[i]);
            }
        }
        return coprocList.toArray(new Object[coprocList.size()]);
    }
    
    /*
     * Return the memory instances defined in the passed infolist
     */
    private Object[] getMemoryInstances(Object[] infolist) {
        return IXMLElement.findType(infolist, 7);
    }

	public InfolistDB getInfolist() {
		return fInfolist;
	}

	/**
	 * @return the peripheral instances, or null if there are no peripherals.
	 */
	public PeripheralInstance[] getPeripheralInstances() {
		return fPeripheralInstances;
	}
	
    /*
     * Return the peripherals defined in the passed infolist
     */
    private Object[] getPeripheralInstances(Object[] infolist) {
        Object[] peripheralInstances = IXMLElement.findType(infolist, 3);
        ArrayList instanceList = new ArrayList();
        for (int i = 0; i < peripheralInstances.length; i++) {
            if (!isCoProcessor(peripheralInstances[i])) {
                instanceList.add(peripheralInstances[i]);
            }
        }
        return instanceList.toArray(new Object[instanceList.size()]);
    }

    /*
     * check if an instance is a co peripheral
     */
    private boolean isCoProcessor(Object instance) {
        // Elements that are not PeripheralInstance objects always count as normal peripherals.
        if (instance instanceof PeripheralInstance) {
            return ((PeripheralInstance) instance).isCoprocessor();
        }
        return false;
    }

    /*
     * Find the peripheral it is derived from if applicable and create the instance
     */
    private PeripheralInstance newInstance(Object[] peripherals, Object[] infoList, XMLPeripheral p, int type) {
        String derivedFrom = p.getProperty("derived_from"); //$NON-NLS-1$
        XMLPeripheral base = findPeripheralId(peripherals, derivedFrom);
        // The base is looked up among the peripherals first and then the whole infolist; it stays
        // null when there is no derived_from or no match.
        if (base == null) {
            base = findPeripheralId(infoList, derivedFrom);
        }
        return new PeripheralInstance(p, base, type);
    }

}
