/*
 * Entry point through which the framework's hook registry obtains this extension. Both hooks are
 * created with the configurator and added when addHooks runs; the adaptor hook publishes the
 * location service that the class loading hook looks up.
 */
package atg.eclipse.framework.extension;

import org.eclipse.osgi.baseadaptor.HookConfigurator;
import org.eclipse.osgi.baseadaptor.HookRegistry;
import org.eclipse.osgi.baseadaptor.hooks.AdaptorHook;
import org.eclipse.osgi.baseadaptor.hooks.ClassLoadingHook;

/**
 * Main entry point for the hook
 * 
 */
public class ATGHookConfigurator implements HookConfigurator {

    private ClassLoadingHook mClassLoadingHook;
    private AdaptorHook mAdaptorHook;

    public ATGHookConfigurator() {
        super();

        mClassLoadingHook = new ATGClassLoadingHook();
        mAdaptorHook = new ATGAdaptorHook();
    }

    @Override
    public void addHooks(HookRegistry pHookRegistry) {

        pHookRegistry.addClassLoadingHook(mClassLoadingHook);
        pHookRegistry.addAdaptorHook(mAdaptorHook);

    }
}
