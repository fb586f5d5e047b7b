/*
 * Stand-in for atg.applauncher.AppUtils of an installation's home/lib/assembler.jar, written from
 * its callers in atg.eclipse.framework.extension; it is not the installation's code. A module is a
 * folder under the module path whose META-INF/MANIFEST.MF names its class path (Module-Class-Path,
 * relative to the folder) and the modules it requires (Module-Required). Module lists are joined
 * with File.pathSeparator.
 */
package atg.applauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.Manifest;

public class AppUtils {

    /**
     * @return the listed modules, each followed by those it requires, transitively
     */
    public static String getRequiredModules(String pModuleList, String pDynamoRoot, String pModulePath)
            throws IOException {
        Set<String> modules = new LinkedHashSet<String>();
        for (String module : pModuleList.split(File.pathSeparator)) {
            addWithRequired(module.trim(), pModulePath, modules);
        }
        return String.join(File.pathSeparator, modules);
    }

    /**
     * @return the absolute class path entries of the listed modules
     */
    public static String getClassPath(String pModuleList, String pDynamoRoot, String pModulePath)
            throws IOException {
        List<String> classPath = new ArrayList<String>();
        for (String module : pModuleList.split(File.pathSeparator)) {
            File moduleDir = findModule(module, pModulePath);
            for (String entry : attribute(module, pModulePath, "Module-Class-Path")) {
                classPath.add(new File(moduleDir, entry).getAbsolutePath());
            }
        }
        return String.join(File.pathSeparator, classPath);
    }

    /**
     * @return the module's folder, or null when the module path holds no such module
     */
    static File findModule(String pModule, String pModulePath) {
        File moduleDir = new File(pModulePath, pModule);
        return new File(moduleDir, "META-INF/MANIFEST.MF").isFile() ? moduleDir : null;
    }

    private static void addWithRequired(String pModule, String pModulePath, Set<String> pModules)
            throws IOException {
        if (pModule.isEmpty() || !pModules.add(pModule)) {
            return;
        }
        for (String required : attribute(pModule, pModulePath, "Module-Required")) {
            addWithRequired(required, pModulePath, pModules);
        }
    }

    private static String[] attribute(String pModule, String pModulePath, String pName) throws IOException {
        File moduleDir = findModule(pModule, pModulePath);
        if (moduleDir == null) {
            throw new FileNotFoundException("No module " + pModule + " in " + pModulePath);
        }
        InputStream in = new FileInputStream(new File(moduleDir, "META-INF/MANIFEST.MF"));
        try {
            String value = new Manifest(in).getMainAttributes().getValue(pName);
            return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s+");
        } finally {
            in.close();
        }
    }
}
