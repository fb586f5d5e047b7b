/*
 * Shared helpers for the hooks: a holder for the system bundle context, logging through the OSGi
 * LogService with a standard-output fallback, quiet closing of streams, and a class loader over an
 * installation's home/lib/assembler.jar. The context is written only by ATGAdaptorHook at
 * framework start and stop. The logging overloads without a context read it, so their output goes
 * to standard output before start and after stop.
 */
package atg.eclipse.framework.extension;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Utility class
 *
 */
public final class Utils {

    private Utils() {

    }

    /**
     * Volatile so that a context set or cleared in the framework start and stop callbacks is seen
     * by class loading and logging on other threads.
     */
    static volatile BundleContext sSystemBundleContext;

    /**
     * 
     * Helper method to silently close a closeable
     * 
     * @param pCloseable
     */
    public static void closeSilently(Closeable pCloseable) {
        // Close failures are swallowed, and a null argument is accepted so that callers can pass a
        // stream that was never opened.
        try {
            if (pCloseable != null) {
                pCloseable.close();
            }
        } catch (IOException ioe) {
            // do nothing
        }
    }

    public static void log(int pLevel, String pMessage) {
        log(sSystemBundleContext, pLevel, pMessage);
    }

    public static void log(int pLevel, String pMessage, Throwable pEx) {
        log(sSystemBundleContext, pLevel, pMessage, pEx);
    }

    public static void log(BundleContext pContext, int pLevel, String pMessage) {

        if (pContext == null) {
            // No context available: fall back to standard output
            System.out.println(pMessage);
            return;
        }

        // The LogService is looked up for each message and released right after; when no
        // LogService is registered, the message is dropped.
        ServiceReference<LogService> logRef = pContext
                .getServiceReference(LogService.class);
        if (logRef != null) {
            LogService logger = pContext.getService(logRef);
            logger.log(pLevel, pMessage);

            pContext.ungetService(logRef);
        }
    }

    public static void log(BundleContext pContext, int pLevel, String pMessage,
            Throwable pEx) {

        if (pContext == null) {
            // No context available: fall back to standard output
            System.out.println(pMessage);
            if (pEx != null) {
                pEx.printStackTrace();
            }
            return;
        }

        ServiceReference<LogService> logRef = pContext
                .getServiceReference(LogService.class);
        if (logRef != null) {
            LogService logger = pContext.getService(logRef);
            logger.log(pLevel, pMessage, pEx);

            pContext.ungetService(logRef);
        }
    }

    /**
     * Builds the path of assembler.jar
     * 
     * @param pAtgLocation
     * @return {atgRoot}/home/lib/assembler.jar
     */
    static String buildAssemblerJarFileName(String pAtgLocation) {

        StringBuilder sb = new StringBuilder(64);

        // For /opt/atg this gives /opt/atg/home/lib/assembler.jar on Unix.
        sb.append(pAtgLocation).append(File.separator).append("home")
                .append(File.separator).append("lib").append(File.separator)
                .append("assembler.jar");

        return sb.toString();
    }

    /**
     * Builds a class loader for assembler.jar from the ATG location
     * 
     * @param pAtgLocation
     * @return the class loader for assembler.jar
     * @throws MalformedURLException
     */
    static URLClassLoader getAssemblerClassLoader(String pAtgLocation)
            throws MalformedURLException {

        if (pAtgLocation == null) {
            throw new IllegalArgumentException("ATG location must not be null");
        }

        // Trimming and then stripping one trailing separator turns "/opt/atg/ " into /opt/atg, so
        // the jar path gets no doubled separator.
        String atgLocation = pAtgLocation.trim();

        // Normalize location (remove potential trailing separator)
        if (atgLocation.endsWith(File.separator)) {
            atgLocation = atgLocation.substring(0, atgLocation.length() - 1);
        }

        File file = new File(buildAssemblerJarFileName(atgLocation));

        URL url = file.toURI().toURL();

        // The jar need not exist yet, since a missing jar shows up later as a
        // ClassNotFoundException from loadClass; the new loader delegates to the system class
        // loader first.
        return new URLClassLoader(new URL[] { url });
    }

}
