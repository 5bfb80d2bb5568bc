/*
 * Holds how one launch connects to its target, in final fields the constructor sets once; the
 * class has no logic, so callers fill and read the fields directly.
 */
package com.fenvavio.debugcommon.utils;

import com.fenvavio.config.database.TargetConfig;

/**
 * How a launch connects to its target.
 */
public class ConnectionDetails {

	public final boolean useJtag;
	public final boolean hasConnectScript;
	public final String wireSpeed;
	public final boolean isAttach;
	public final TargetConfig targetConfig;
	public final LaunchScriptUtils launchScriptUtils;

	/**
	 * Stores each argument as given; null arguments are not checked.
	 */
	public ConnectionDetails(boolean useJtag, boolean hasConnectScript, String wireSpeed, boolean isAttach,
			TargetConfig targetConfig, LaunchScriptUtils launchScriptUtils) {
		this.useJtag = useJtag;
		this.hasConnectScript = hasConnectScript;
		this.wireSpeed = wireSpeed;
		this.isAttach = isAttach;
		this.targetConfig = targetConfig;
		this.launchScriptUtils = launchScriptUtils;
	}
}
