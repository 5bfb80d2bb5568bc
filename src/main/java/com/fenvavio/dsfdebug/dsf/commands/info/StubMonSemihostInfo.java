package com.fenvavio.dsfdebug.dsf.commands.info;

import org.eclipse.cdt.dsf.mi.service.command.output.MIInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOOBRecord;
import org.eclipse.cdt.dsf.mi.service.command.output.MIOutput;

/**
 * Keeps the stub's semihost reply text as-is, or the out-of-band text when no stub text was given;
 * it is empty when the command did not complete.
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
                // Without stub text, the reply is the out-of-band records concatenated.
                StringBuilder str = new StringBuilder();
                MIOOBRecord[] oobs = getMIOutput().getMIOOBRecords(); 
                if (oobs != null) 
                {
                    for (int i = 0; i < oobs.length; i++) 
                    {
                        str.append(oobs[i].toString()); 
                    }
                }
                result = str.toString();
            }
        }
    }

    public String getResult() 
    {
        return result;
    }

}
