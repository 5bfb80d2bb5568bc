package com.fenvavio.utils.general;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Common base of the plug-in activators: plug-in id, tracing, error reporting and images.
 * Tracing is on when the platform debug option "<plugin id>/debug" is set.
 */
public abstract class AbstractCommonActivator extends AbstractUIPlugin {

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		post_start(context);
	}

	/** Called at the end of start(), once the bundle is active. */
	public void post_start(BundleContext context) {
	}

	public String getPluginID() {
		return getBundle().getSymbolicName();
	}

	public boolean isTracing() {
		return isDebugging();
	}

	public void trace(String msg) {
		if (isTracing()) {
			System.out.println(getPluginID() + ": " + msg);
		}
	}

	public void trace(String[] lines) {
		if (lines != null) {
			for (String line : lines) {
				trace(line);
			}
		}
	}

	public void trace(Throwable e) {
		if (isTracing()) {
			e.printStackTrace(System.out);
		}
	}

	public void reportException(Throwable e) {
		getLog().log(new Status(IStatus.ERROR, getPluginID(), e.getMessage() != null ? e.getMessage() : e.toString(), e));
	}

	public void reportError(String msg) {
		getLog().log(new Status(IStatus.ERROR, getPluginID(), msg));
	}

	/**
	 * Puts the image icons/<key>.png of this bundle into the image registry under the key.
	 * Returns its descriptor, or null when the bundle has no such file.
	 */
	public ImageDescriptor declareImage(String key) {
		URL url = FileLocator.find(getBundle(), new Path("icons/" + key + ".png"), null);
		if (url == null) {
			return null;
		}
		ImageDescriptor desc = ImageDescriptor.createFromURL(url);
		getImageRegistry().put(key, desc);
		return desc;
	}

	public ImageDescriptor getImageDescriptor(String key) {
		ImageDescriptor desc = getImageRegistry().getDescriptor(key);
		return desc != null ? desc : declareImage(key);
	}
}
