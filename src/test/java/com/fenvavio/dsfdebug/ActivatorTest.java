/*
 * Checks that the plug-in's bundle becomes active in a started Eclipse runtime, with its
 * preference defaults and its services extension point registered.
 */
package com.fenvavio.dsfdebug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

import com.fenvavio.dsfdebug.example.EclipseRuntime;

/** The plug-in starts in Eclipse. */
class ActivatorTest {

	@BeforeAll
	static void startPlatform() throws Exception {
		// Runs once, before every test, with the runtime's directory under target.
		EclipseRuntime.start(Path.of("target", "eclipse-rt").toAbsolutePath());
	}

	@Test
	void pluginStartsWithPreferenceDefaults() {
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertNotNull(bundle);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Default values, not current ones, so preferences stored earlier cannot change the
		// outcome.
		assertTrue(store.getDefaultBoolean("useStandardRestartSequence"));
		assertEquals("1", store.getDefaultString("registerDisplayMethod"));
		assertNotNull(Platform.getExtensionRegistry().getExtensionPoint(Activator.PLUGIN_ID + ".services"));
	}
}
