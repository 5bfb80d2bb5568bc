package com.fenvavio.dsfdebug.dsf.override;

import com.fenvavio.dsfdebug.Activator;
import com.fenvavio.utils.general.RunCommand;

import java.io.IOException;

import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.GDBBackend;
import org.eclipse.cdt.dsf.gdb.service.SessionType;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * GDB backend that launches GDB with the native environment and can report a substituted session
 * type.
 */
public class CRTGdbBackend extends GDBBackend
{
	private SessionType fakeSessionType;
	private boolean useFakeType;
	
    public CRTGdbBackend(DsfSession session, ILaunchConfiguration lc)
    {
        // Leave all functionality up to super class
        super(session, lc);
    }
    
    /**
     * Launches GDB with the native environment, tracing the command and
     * environment when CRT_DEBUG_DEBUG is set.
     */
    @Override
    protected Process launchGDBProcess(String commandLine) throws CoreException
    {
        Process proc = null;
        try
        {
        	// Use the native environment with the case of its keys preserved.
            
            String[] newEnviron = RunCommand.buildEnvpFromMap(DebugPlugin.getDefault().getLaunchManager().getNativeEnvironmentCasePreserved());
            
            // Trace the command and its environment when requested
            
           	String requiredEnv = System.getenv("CRT_DEBUG_DEBUG");
            // Tracing is enabled by any non-empty value of CRT_DEBUG_DEBUG.
            if ((requiredEnv != null) && !requiredEnv.isEmpty())
            {
            	Activator.getDefault().trace(String.format("Executing '%s' with following environment", commandLine));
            	Activator.getDefault().trace(newEnviron);
            }
            	
            // The environment is passed whole, so GDB sees only the native environment and none of
            // the launch configuration's variables.
            proc = ProcessFactory.getFactory().exec(commandLine, newEnviron);
        }
        catch (IOException e)
        {
            throw new CoreException(
                new Status(IStatus.ERROR, GdbPlugin.PLUGIN_ID, -1, "Error while launching command " + commandLine, e)); //$NON-NLS-1$
        }

        return proc;
    }
    
    /**
     * Return the fake session type when it is enabled.
     */
    @Override
    public SessionType getSessionType()
    {
    	// The substitute is used only while useFake is true. If it was set with a null type, this
    	// returns null.
    	return useFakeType ? fakeSessionType : super.getSessionType();
    }

    /**
     * Indicate that we need to alter the session type.
     */
    public void setFakeSessionType(SessionType fakeSessionType, boolean useFake)
    {
    	this.useFakeType = useFake;
    	this.fakeSessionType = fakeSessionType;
    }
}
