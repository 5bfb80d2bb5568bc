package com.fenvavio.dsfdebug.dsf.console;

import com.fenvavio.utils.general.DownloadProgressHandler;

import org.eclipse.core.runtime.IProgressMonitor;

/** Class DebugProgressHandler provides handling of debug progress messages
 * received by the monitor command console.
 *
 * Each received text is split into lines and every line is passed on to a
 * DownloadProgressHandler.
 */
public class DebugProgressHandler implements IConsoleListener {
	/**
	 * Splits on LF, CRLF, or the two-character text backslash-n, so "a\\nb" yields "a" and "b". A
	 * lone CR does not split.
	 */
	private static String splitPattern = "\n|\r\n|(\\\\n)";
	private DownloadProgressHandler   downloadHandler;
    private ConsoleStreamer           consoleStreamer = null;

	public DebugProgressHandler(ConsoleStreamer stream) {
		consoleStreamer = stream;
		consoleStreamer.addListener(this);
		downloadHandler = new DownloadProgressHandler();
	}

	public void dispose() {
		consoleStreamer.removeListener(this);
		if (downloadHandler != null) {
			downloadHandler.dispose();
			downloadHandler = null;
		}	
	}

	public void messageReceived(String msgs){
    	// After dispose() the handler is gone and incoming text is dropped.
    	if (downloadHandler != null) {
    		// split() drops trailing empty strings, so "a\n" gives one line. Empty input still
    		// yields one empty element.
    		for (String element : msgs.split(splitPattern)) {
    			downloadHandler.handleMessage(element);
    		}
    	}
	}

    public void setProgressMonitor(IProgressMonitor monitor, boolean verbose) {
  	   if (downloadHandler != null) {
  		  downloadHandler.setProgressMonitor(monitor);
  		  // Verbose output is always enabled, regardless of the argument
  		  downloadHandler.setVerbose(true);
  	   }
   }
     
   public void setProgressMonitor(IProgressMonitor monitor) {
    	setProgressMonitor(monitor, false);
   }
}
