/*
 * Keeps the dynamo root in a properties file in the Eclipse configuration area, named by the
 * atg.config framework property or atg.ini by default. The constructor resolves that file once and
 * creates it empty if it is missing. getDynamoRoot reads atg.dynamo.root from the file on each
 * call, and setDynamoConfiguration rewrites it. When no configuration Location service is found,
 * the file stays null, reads return null and writes fail.
 */
package atg.eclipse.framework.extension;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Properties;

import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class ConfigurationATGLocationService implements ATGLocationService {

    /**
     * Null when no configuration Location was found; getDynamoRoot and setDynamoConfiguration both
     * check for this.
     */
    private final File mAtgConfig;

    public ConfigurationATGLocationService(BundleContext pBundleContext)
            throws IOException {
        super();

        mAtgConfig = getAtgConfigurationFile(pBundleContext);
    }

    protected File getAtgConfigurationFile(BundleContext pBundleContext)
            throws IOException {
        File atgConfigFile = null;

        // Gets the name of the configuration file

        String atgConfigured = pBundleContext
                .getProperty(ATGConstants.ATG_CONFIG_PROP);
        // With no atg.config property the data area entry is atg.ini.
        String atgConfigFileName = atgConfigured == null ? ATGConstants.ATG_DEFAULT_CONFIG_FILE
                : atgConfigured;

        try {
            // The configuration Location is found through its service filter; when several match,
            // the first one returned is used.
            Collection<ServiceReference<Location>> configurationSR = pBundleContext
                    .getServiceReferences(Location.class,
                            Location.CONFIGURATION_FILTER);
            if (!configurationSR.isEmpty()) {
                ServiceReference<Location> location = configurationSR
                        .iterator().next();

                Location locationService = pBundleContext
                        .getService(location);
                try {
                    // If the service object cannot be obtained, the file stays null.
                    if (locationService != null) {
                        URL atgConfigURL = locationService
                                .getDataArea(atgConfigFileName);

                        File atgConfig = new File(atgConfigURL.getPath());

                        // Check if config file already exist
                        if (atgConfig.exists() && !atgConfig.isDirectory()
                                && atgConfig.canRead()) {

                            // Config file exist and is a readable file

                            atgConfigFile = atgConfig;

                        } else if (!atgConfig.exists()) {

                            // Config file doesn't exist; create one

                            atgConfig.createNewFile();

                            // A new empty file has no atg.dynamo.root, so getDynamoRoot returns
                            // null until a root is stored.
                            atgConfigFile = atgConfig;

                        } else if (atgConfig.isDirectory()) {

                            // Config file must be a standard file, not a directory

                            throw new IOException(atgConfigFileName
                                    + " already exists in "
                                    + locationService.getURL()
                                    + " and is a directory");

                        } else if (!atgConfig.canRead()) {

                            // Config file cannot be read

                            throw new IOException("No read access to file "
                                    + atgConfigURL);

                        }
                    }
                } finally {
                    // Released in finally so the reference is freed even when one of the
                    // IOExceptions above is thrown.
                    pBundleContext.ungetService(location);
                }
            }

        } catch (InvalidSyntaxException ise) {
            // A filter syntax error is only logged; the file stays null and the constructor still
            // succeeds.
            Utils.log(pBundleContext, LogService.LOG_WARNING,
                    "Cannot get eclipse configuration location", ise);
        }
        return atgConfigFile;
    }

    @Override
    public String getDynamoRoot() {
        String result = null;

        Properties props = new Properties();

        BufferedReader configReader = null;

        try {
            if (mAtgConfig != null) {
                // The file is read on every call, so a root written by setDynamoConfiguration or
                // by hand is picked up without a restart.
                configReader = new BufferedReader(new FileReader(mAtgConfig));
                props.load(configReader);

                result = props.getProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP);
            }
        } catch (IOException ioe) {
            // A read failure is logged and yields null, the same as a missing key.
            Utils.log(
                    LogService.LOG_WARNING,
                    String.format(
                            "Cannot read atg configuration file (%s)",
                            mAtgConfig != null ? mAtgConfig.getAbsolutePath()
                                    : "null"), ioe);
        } finally {
            Utils.closeSilently(configReader);
        }

        return result;
    }

    @Override
    public boolean setDynamoConfiguration(String pDynamoRoot, boolean pValidate) {
        boolean result = false;
        Properties props = new Properties();

        if (pDynamoRoot != null) {

            // A null root leaves the properties empty, and the method returns false without
            // touching the file.
            props.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, pDynamoRoot);
        }

        if (!props.isEmpty()) {
            OutputStream out = null;

            try {
                if (mAtgConfig != null) {
                    // FileOutputStream truncates the file, so after the store it holds only
                    // atg.dynamo.root and the timestamp comment that Properties.store writes.
                    out = new BufferedOutputStream(new FileOutputStream(
                            mAtgConfig));

                    props.store(out, null);

                    result = true;
                } else {
                    // A missing file is reported through the same catch, so it is logged and
                    // returns false.
                    throw new FileNotFoundException(
                            "ATG configuration file not found");
                }
            } catch (IOException e) {

                Utils.log(
                        LogService.LOG_ERROR,
                        "Unable to store dynamo configuration", e);
                result = false;
            } finally {
                Utils.closeSilently(out);
            }
        }

        return result;
    }

    @Override
    public boolean isValid(String pDynamoRoot) {

        // Not reached from WiseATGLocationService, which calls isValid only on sources whose
        // performsValidation is true.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean performsValidation() {
        return false;
    }

}
