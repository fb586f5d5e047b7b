/*
 * Calls the getRequiredModules and getClassPath methods of AppUtils, loaded by reflection from the
 * assembler.jar of a given ATG installation, so this code needs no compile-time link to that jar.
 * The constructor resolves the class and both methods once and throws if any is missing. Each call
 * then invokes the cached Method and turns any failure into a null result.
 */
package atg.eclipse.framework.extension;

import java.lang.reflect.Method;
import java.net.MalformedURLException;

public class AppUtilsProxy {

    protected static final String CLASS_VERSION = "$Id: //product/Eclipse/version/10.2/plugins/atg.framework.extension/src/atg/eclipse/framework/extension/AppUtilsProxy.java#1 $$Change: 735822 $";

    private static final String APPUTILS_CLASSNAME = "atg.applauncher.AppUtils";

    private Class<?> mAppUtilsClass;
    private Method mGetRequiredModulesMethod;
    private Method mGetClassPathMethod;

    public AppUtilsProxy(String pAtgLocation) throws ClassNotFoundException,
            SecurityException, NoSuchMethodException, MalformedURLException {

        ClassLoader classLoader = Utils.getAssemblerClassLoader(pAtgLocation);

        // Loaded through a class loader over the installation's home/lib/assembler.jar, built by
        // Utils from pAtgLocation.
        mAppUtilsClass = classLoader.loadClass(APPUTILS_CLASSNAME);

        mGetRequiredModulesMethod = mAppUtilsClass.getDeclaredMethod(
                "getRequiredModules", String.class, String.class, String.class);

        mGetClassPathMethod = mAppUtilsClass.getDeclaredMethod("getClassPath",
                String.class, String.class, String.class);
    }

    /**
     * 
     * @param pModuleList
     * @param pDynamoRoot
     * @param pModulePath
     * 
     * @return the required modules, or null on failure
     */
    public String getRequiredModules(String pModuleList, String pDynamoRoot,
            String pModulePath) {
        String result = null;

        try {
            // Invoked with a null target, as for a static method; any exception, including one
            // raised inside AppUtils, leaves result null.
            result = (String) mGetRequiredModulesMethod.invoke(null,
                    pModuleList, pDynamoRoot, pModulePath);

        } catch (Exception e) {
            // null result
        }

        return result;
    }

    /**
     * Get module classpath
     * 
     * @param pModuleList
     * @param pDynamoRoot
     * @param pModulePath
     * @return the list of jar separated by the platform path separator
     */
    public String getClassPath(String pModuleList, String pDynamoRoot,
            String pModulePath) {
        String result = null;

        try {
            result = (String) mGetClassPathMethod.invoke(null, pModuleList,
                    pDynamoRoot, pModulePath);

        } catch (Exception e) {
            // null result
        }

        return result;
    }

}
