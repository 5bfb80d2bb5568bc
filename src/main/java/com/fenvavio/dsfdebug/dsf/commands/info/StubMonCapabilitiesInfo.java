/*
 * Parses a completed capabilities reply into slash-separated fields and reads a license character
 * from the fifth field. The fields come from the stub text when it is given, or else from the
 * out-of-band records joined together. When the command did not complete, result stays null.
 */
package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

public class StubMonCapabilitiesInfo extends MIInfo
{
    private final static String SEP = "/"; //$NON-NLS-1$

    /**
     * This is a zero-based index, so it points at the fifth field.
     */
    private final static int LICENSE_INFO_INDEX = 4;

    protected String[] result = null;

    public StubMonCapabilitiesInfo(MIOutput output, String stubOutput) 
    {
        super(output);

        if (isDone()) 
        {
            if (stubOutput != null) 
            {
            	result = parseOutput(stubOutput);
            } 
            else 
            {
                // Without stub text, the capabilities are read from the out-of-band records.
                StringBuilder str = new StringBuilder();
                MIOOBRecord[] oobs = getMIOutput().getMIOOBRecords(); 
                if (oobs != null) 
                {
                    for (int i = 0; i < oobs.length; i++) 
                    {
                        str.append(oobs[i].toString()); 
                    }
                }
                // With no records this still parses an empty string, and splitting "" gives a
                // one-element array holding "", so result is non-null here.
                result = parseOutput(str.toString());
            }
        }
    }

    private String[] parseOutput(String stubOutput) {
		String[] capabilities = null;
		if (null != stubOutput) {
			capabilities = stubOutput.split(SEP);
		}
		return capabilities;
	}

	public String[] getResult() 
    {
		return result;
	}
	
	/**
	 * 
	 * @return the license information character parsed from result, if available;
	 * 		   0 otherwise
	 */
	public char getLicenseInfo(){
		
		// The call needs a non-null result, which only a completed command gives. The field must
		// start with 'L' and be longer than two characters: "a/b/c/d/LX1" gives 'X', while a fifth
		// field of "LX" returns 0.
		if(result.length > LICENSE_INFO_INDEX && result[LICENSE_INFO_INDEX].length() > 2 && result[LICENSE_INFO_INDEX].charAt(0) == 'L'){
			return result[LICENSE_INFO_INDEX].charAt(1);
		}
		
		return 0;		
	}


}
