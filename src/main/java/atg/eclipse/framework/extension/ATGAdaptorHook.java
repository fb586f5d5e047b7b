/*
 * Publishes, for the lifetime of the framework, one ATGLocationService that other bundles look up
 * to find the dynamo root. frameworkStart stores the system bundle context in Utils, where the
 * class loading hook and the logging helpers read it. It then chains the system property,
 * configuration file and environment sources into a WiseATGLocationService and registers it.
 * frameworkStop undoes both steps, so the two calls are expected to come in pairs, and the other
 * callbacks do nothing or return null.
 */
package atg.eclipse.framework.extension;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.osgi.baseadaptor.BaseAdaptor;
import org.eclipse.osgi.baseadaptor.hooks.AdaptorHook;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.log.LogService;

public class ATGAdaptorHook implements AdaptorHook {

    protected static final String CLASS_VERSION = "$Id: //product/Eclipse/version/10.2/plugins/atg.framework.extension/src/atg/eclipse/framework/extension/ATGAdaptorHook.java#1 $$Change: 735822 $";

    /**
     * Registrations made in frameworkStart, kept so that frameworkStop can unregister them; sized
     * for the one service registered.
     */
    private List<ServiceRegistration<?>> mRegistrations;

    public ATGAdaptorHook() {

	super();
	
	mRegistrations = new ArrayList<ServiceRegistration<?>>(1);
    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#initialize(org.eclipse.osgi.baseadaptor.BaseAdaptor)
     */
    @Override
    public void initialize(BaseAdaptor pAdaptor) {

	// nothing

    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#frameworkStart(org.osgi.framework.BundleContext)
     */
    @Override
    public void frameworkStart(BundleContext pContext) throws BundleException {

	// Set first, so the warning logged below when the configuration source fails goes to the
	// LogService rather than to standard output.
	Utils.sSystemBundleContext = pContext;

	// Drops registrations left from an earlier start, so only the service registered by this start
	// is tracked.
	mRegistrations.clear();

	ConfigurationATGLocationService configurationATGLocationService = null;
	try {
	    // An IOException leaves this source null; WiseATGLocationService skips null entries, so
	    // the other two sources still work.
	    configurationATGLocationService = new ConfigurationATGLocationService(pContext);
	} catch (IOException e) {
	    Utils.log(LogService.LOG_WARNING, "Could not instantiate configuration ATG location service", e);
	}

	SystemEnvATGLocationService systemEnvATGLocationService = new SystemEnvATGLocationService();
	SystemPropertyATGLocationService systemPropertyATGLocationService = new SystemPropertyATGLocationService();

	// Array order is lookup priority: a system property wins over the configuration file, which
	// wins over the environment, and a root found lower down is written back to the sources above
	// it.
	ATGLocationService atgLocationService = new WiseATGLocationService(new ATGLocationService[] {
		systemPropertyATGLocationService, configurationATGLocationService, systemEnvATGLocationService });

	// register ATG location service to provide dynamo location to bundles

	mRegistrations.add(pContext.registerService(ATGLocationService.class.getName(), atgLocationService, null));

    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#frameworkStopping(org.osgi.framework.BundleContext)
     */
    @Override
    public void frameworkStopping(BundleContext pContext) {

	// nothing
    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#frameworkStop(org.osgi.framework.BundleContext)
     */
    @Override
    public void frameworkStop(BundleContext pContext) throws BundleException {

	for (ServiceRegistration<?> serviceReg : mRegistrations) {
	    // Unregisters the location service so bundles can no longer obtain it once the framework
	    // stops.
	    serviceReg.unregister();
	}

	mRegistrations.clear();

	// Cleared last, so after stop Utils.log falls back to standard output and the class loading
	// hook has no fallback context.
	Utils.sSystemBundleContext = null;

    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#addProperties(java.util.Properties)
     */
    @Override
    public void addProperties(Properties pProperties) {

	// nothing

    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#mapLocationToURLConnection(java.lang.String)
     */
    @Override
    public URLConnection mapLocationToURLConnection(String pLocation)
	    throws IOException {

	// Returns null for every location, so this hook supplies no URL connection of its own.
	return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#handleRuntimeError(java.lang.Throwable)
     */
    @Override
    public void handleRuntimeError(Throwable pError) {

	// nothing

    }

    /* (non-Javadoc)
     * @see org.eclipse.osgi.baseadaptor.hooks.AdaptorHook#createFrameworkLog()
     */
    @Override
    public FrameworkLog createFrameworkLog() {

	return null;
    }

}
