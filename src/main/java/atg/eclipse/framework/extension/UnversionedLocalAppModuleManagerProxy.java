/*
 * Wraps an UnversionedLocalAppModuleManager instance created by reflection from the assembler.jar
 * of an ATG installation and exposes only its getModule lookup. The constructor loads the class,
 * finds getModule(String) and the (String, File) constructor, and builds the instance from the
 * location and a null File. Any failure there propagates to the caller. WiseATGLocationService
 * uses it to check that a root contains the DAS module.
 */
package atg.eclipse.framework.extension;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;

import org.osgi.service.log.LogService;

public class UnversionedLocalAppModuleManagerProxy {

    protected static final String CLASS_VERSION = "$Id: //product/Eclipse/version/10.2/plugins/atg.framework.extension/src/atg/eclipse/framework/extension/UnversionedLocalAppModuleManagerProxy.java#1 $$Change: 735822 $";

    private static final String UNVERSIONED_LOCAL_APPMODULE_MANAGER_CLASSNAME = "atg.applauncher.UnversionedLocalAppModuleManager";

    private Class<?> mUnversionedLocalAppModuleManagerClass;
    private Method mGetModuleMethod;

    private final String mAtgLocation;
    private final Object wrappedObject;

    public UnversionedLocalAppModuleManagerProxy(String pAtgLocation)
            throws MalformedURLException, ClassNotFoundException,
            SecurityException, NoSuchMethodException,
            IllegalArgumentException, InstantiationException,
            IllegalAccessException, InvocationTargetException {

        // Each proxy gets its own class loader, so every validation that builds one loads the
        // manager class anew.
        ClassLoader classLoader = Utils.getAssemblerClassLoader(pAtgLocation);

        mAtgLocation = pAtgLocation;

        mUnversionedLocalAppModuleManagerClass = classLoader
                .loadClass(UNVERSIONED_LOCAL_APPMODULE_MANAGER_CLASSNAME);

        // getMethod finds only public methods, inherited ones included, while the constructor is
        // looked up with getDeclaredConstructor.
        mGetModuleMethod = mUnversionedLocalAppModuleManagerClass.getMethod(
                "getModule", String.class);

        Constructor constructor = mUnversionedLocalAppModuleManagerClass
                .getDeclaredConstructor(String.class, File.class);

        wrappedObject = constructor.newInstance(mAtgLocation, null);

    }

    public Object getModule(final String pModuleName) {

        Object result = null;

        try {
            // Any exception yields null, as for a module that was not found; the failure is logged.
            result = mGetModuleMethod.invoke(wrappedObject, pModuleName);
        } catch (Exception e) {
            Utils.log(LogService.LOG_ERROR,
                    String.format("Could not get module %s", pModuleName), e);
        }

        // Null means either that the manager returned null or that the call failed, and callers
        // cannot tell the two apart.
        return result;
    }

}
