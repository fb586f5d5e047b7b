/*
 * Stand-in for atg.applauncher.UnversionedLocalAppModuleManager of an installation's
 * home/lib/assembler.jar, written from its callers in atg.eclipse.framework.extension; it is not
 * the installation's code. Modules are found as AppUtils finds them.
 */
package atg.applauncher;

import java.io.File;

public class UnversionedLocalAppModuleManager {

    private final String mModulePath;

    /**
     * @param pModulePath the folder that holds the modules
     * @param pFile passed as null by the callers; not used here
     */
    public UnversionedLocalAppModuleManager(String pModulePath, File pFile) {
        mModulePath = pModulePath;
    }

    /**
     * @return the module's folder, or null when there is no such module
     */
    public Object getModule(String pName) {
        return AppUtils.findModule(pName, mModulePath);
    }
}
