/*
 * Eclipse plug-in activator that publishes itself as a static singleton and serves the bundle's
 * images and preferences. The constructor stores the instance that getDefault() returns.
 * initializeImageRegistry declares the peripheral-type images and registers the debug-toolbar
 * icons from the bundle's icons folder. getImageDescriptor declares any image it finds missing on
 * demand, and post_start makes sure the preference store holds its defaults.
 */
package com.fenvavio.dsfdebug;

import com.fenvavio.config.info.XMLPeripheral;
import com.fenvavio.dsfdebug.prefs.PreferenceUpdateChecker;
import com.fenvavio.utils.general.AbstractCommonActivator;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractCommonActivator {

	// The shared instance
	private static Activator instance;


	private static void setInstance(Activator activator) {
		instance = activator;
	}

	/**
	 * Returns null until the framework has constructed the activator, so code running before
	 * activation gets no instance.
	 */
	public static Activator getDefault() {
		return instance;
	}

	public Activator() {
		setInstance(this);
	}

    @Override
	public ImageDescriptor getImageDescriptor(String key)
    {
        // Keys are lower-cased before lookup, so "Img.Logo" and "img.logo" resolve to the same
        // descriptor; getImage does no such folding.
        String name = key.toLowerCase();
        ImageDescriptor img = getImageRegistry().getDescriptor(name);
        if (img == null)
        {
            // A miss is not an error: declareImage(name) supplies the descriptor, and its result
            // is returned as is.
            img = declareImage(name);
        }
        return img;
    }


    // Image registry keys
    public  static final String IMG_SUSPEND_ALL				= "img.suspend.all";
    /**
     * Each action has an enabled key and a disabled key; the disabled images live in the
     * icons/dis/ subfolder.
     */
    public  static final String IMG_SUSPEND_ALL_DIS			= "img.suspend.all.disabled";
    public  static final String IMG_RESUME_ALL				= "img.resume.all";
    public  static final String IMG_RESUME_ALL_DIS			= "img.resume.all.disabled";

    public  static final String IMG_STEPOVER_ALL			= "img.stepover.all";
    public  static final String IMG_STEPOVER_ALL_DIS		= "img.stepover.all.disabled";
    public  static final String IMG_STEPIN_ALL				= "img.stepin.all";
    public  static final String IMG_STEPIN_ALL_DIS			= "img.stepin.all.disabled";
    public  static final String IMG_STEPOUT_ALL				= "img.stepoutr.all";
    public  static final String IMG_STEPOUT_ALL_DIS			= "img.stepout.all.disabled";

    public  static final String IMG_LOGO					= "img.logo";
    public  static final String IMG_ATTACH_DECORATOR		= "img.attach.decorator";


	public static final String PLUGIN_ID = "com.fenvavio.dsfdebug"; //$NON-NLS-1$



    @Override
	protected void initializeImageRegistry(ImageRegistry reg) {
        // Declare the images which are going to be used in this bundle
    	// This means all images used in this bundle but not registered in the registry
        declareImage(XMLPeripheral.sTYPE_PERIPHERAL_INSTANCE);
        declareImage(XMLPeripheral.sTYPE_MEMORY_INSTANCE);
        declareImage(XMLPeripheral.sTYPE_PERIPHERAL);
        declareImage(XMLPeripheral.sTYPE_MEMORY);
        declareImage(XMLPeripheral.sTYPE_REGISTER);
        declareImage(XMLPeripheral.sTYPE_FIELD);

        // File names are relative to the icons/ folder of this bundle, as built in registerImage.
        registerImage(reg, IMG_SUSPEND_ALL, "suspend_all.png");
        registerImage(reg, IMG_SUSPEND_ALL_DIS, "dis/suspend_all_dis.png");
        registerImage(reg, IMG_RESUME_ALL, "resume_all.png");
        registerImage(reg, IMG_RESUME_ALL_DIS, "dis/resume_all_dis.png");

        registerImage(reg, IMG_STEPOVER_ALL, "stepover_all.png");
        registerImage(reg, IMG_STEPOVER_ALL_DIS, "dis/stepover_all_dis.png");
        registerImage(reg, IMG_STEPIN_ALL, "stepin_all.png");
        registerImage(reg, IMG_STEPIN_ALL_DIS, "dis/stepin_all_dis.png");
        registerImage(reg, IMG_STEPOUT_ALL, "stepout_all.png");
        registerImage(reg, IMG_STEPOUT_ALL_DIS, "dis/stepout_all_dis.png");

        registerImage(reg, IMG_LOGO, "icon_16x16.png");
        registerImage(reg, IMG_ATTACH_DECORATOR, "attach_decorator.gif");
    }




	/**
	 * Runs after the bundle has started; missing default preferences are filled in here.
	 */
	@Override
	public void post_start(BundleContext context) {
		// Check the user preferences to ensure all defaults are loaded
		new PreferenceUpdateChecker().checkDefaults(getPreferenceStore());
	}







    @SuppressWarnings("restriction")
	private void registerImage(ImageRegistry registry,
            String key,
            String fileName) {
        try {
            IPath path = new Path("icons/" + fileName);
            // FileLocator.find returns null for an absent file, and then the key is never put, so
            // getImage(key) later returns null.
            URL url = FileLocator.find(getBundle(), path, null);
            if (url != null) {
                ImageDescriptor desc = ImageDescriptor.createFromURL(url);
                registry.put(key, desc);
            }
        } catch (Exception e) {
        	// Failures are printed rather than rethrown, so one broken icon does not stop the
        	// remaining registrations.
        	e.printStackTrace();
        }
    }

    public Image getImage(String key)
    {
    	// Returns null for a key that was never registered, for example when its icon file was
    	// missing.
    	return getImageRegistry().get(key);
    }

}
