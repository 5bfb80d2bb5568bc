package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Keeps the stub's semihost reply text as-is; it is empty when the command did not complete or no
 * stub text was given.
 */
public class StubMonSemihostInfo extends MIInfo {

    String result = new String();

    public StubMonSemihostInfo(MIOutput output, String stubOutput) 
    {
		super(output);
        if (isDone()) 
        {
            if (stubOutput != null) 
            {
                result = stubOutput;
            } else 
            {
                // Out-of-band records are concatenated but the text is discarded, so result keeps
                // its initial empty value.
                StringBuilder str = new StringBuilder();
                MIOOBRecord[] oobs = getMIOutput().getMIOOBRecords(); 
                if (oobs != null) 
                {
                    for (int i = 0; i < oobs.length; i++) 
                    {
                        str.append(oobs[i].toString()); 
                    }
                }
            }
        }
    }

    public String getResult() 
    {
        return result;
    }

}
