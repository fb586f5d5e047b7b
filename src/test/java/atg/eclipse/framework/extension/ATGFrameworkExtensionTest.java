/*
 * Boots Equinox in this JVM with a fresh configuration area, then checks three things: that
 * ATGLocationService is published, how the Dynamo root is found from the system property and
 * atg.ini, and what atg:Sample adds to a bundle's class path. Each test calls startFramework to
 * start Equinox and get the service. tearDown shuts Equinox down only while mContext is set, so
 * mContext must track whether a framework is running. store and load write and read atg.ini in
 * that area.
 */
package atg.eclipse.framework.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Starts Equinox in this JVM. It finds hookconfigurators.properties among the project's classes
 * and creates ATGHookConfigurator and its hooks itself. The build makes the stand-in root from
 * stubs/ and points the environment source (DYNAMO_ROOT) at a root that holds no installation.
 */
public class ATGFrameworkExtensionTest {

    /**
     * Root of a complete installation, passed in by the build; null if the property is unset, and
     * then every test that uses it fails.
     */
    private static final String ROOT = System.getProperty("stub.root");

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Copied when JUnit creates the instance for a test, before that test changes any property, so
     * tearDown can put back exactly this set.
     */
    private final Properties mSystemProperties = (Properties) System.getProperties().clone();
    private File mConfigArea;
    private File mAtgIni;
    private BundleContext mContext;

    @Before
    public void setUp() throws IOException {
        // A new folder for each test keeps one test's atg.ini from reaching the next; mAtgIni is
        // only a path until a test writes it.
        mConfigArea = mTemp.newFolder("configuration");
        mAtgIni = new File(mConfigArea, "atg.ini");
    }

    @After
    public void tearDown() throws Exception {
        // mContext is null if the framework never started or the test already shut it down, so
        // shutdown is not called twice.
        if (mContext != null) {
            EclipseStarter.shutdown();
        }
        // Equinox keeps a reference to the system properties: restore them in place.
        System.getProperties().keySet().retainAll(mSystemProperties.keySet());
        // retainAll drops keys the test added and putAll brings back changed or cleared values,
        // all on the same object.
        System.getProperties().putAll(mSystemProperties);
    }

    @Test
    public void frameworkStartPublishesServiceAndStopWithdrawsIt() throws Exception {
        startFramework();
        ServiceReference<ATGLocationService> reference = mContext.getServiceReference(ATGLocationService.class);
        // Bundle id 0 is the system bundle, so the framework itself registered the service.
        assertEquals(0, reference.getBundle().getBundleId());

        EclipseStarter.shutdown();
        mContext = null;
        // Once the service is unregistered, ServiceReference.getBundle returns null.
        assertNull(reference.getBundle());
    }

    @Test
    public void lookupReturnsFirstValidRootAndWritesItBack() throws Exception {
        ATGLocationService service = startFramework();
        // The same folder with a different spelling shows which source the returned value came
        // from.
        String otherSpelling = ROOT + File.separator + ".";
        store(otherSpelling);
        System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, ROOT);
        assertEquals(ROOT, service.getDynamoRoot());

        System.clearProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP);
        // With the property cleared, the lookup falls back to atg.ini and writes the root it finds
        // into the system property.
        assertEquals(otherSpelling, service.getDynamoRoot());
        assertEquals(otherSpelling, System.getProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP));

        // Neither these nor the environment's root is returned.
        Files.write(mAtgIni.toPath(), new byte[0]);
        File withoutAssembler = mTemp.newFolder("without-assembler");
        // newFolder creates without-das/home/lib, and two getParentFile calls climb back to
        // without-das.
        File withoutDas = mTemp.newFolder("without-das", "home", "lib").getParentFile().getParentFile();
        // Gives this root the assembler jar but no DAS module, so only a later check can reject
        // it.
        Files.copy(new File(Utils.buildAssemblerJarFileName(ROOT)).toPath(),
                new File(Utils.buildAssemblerJarFileName(withoutDas.getPath())).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        for (File root : new File[] { withoutAssembler, withoutDas }) {
            System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, root.getPath());
            // The folder name is the failure message, naming the root that was wrongly accepted.
            assertNull(root.getName(), service.getDynamoRoot());
        }
    }

    @Test
    public void setDynamoConfigurationStoresOnlyValidRoot() throws Exception {
        ATGLocationService service = startFramework();
        assertFalse(service.setDynamoConfiguration(mTemp.newFolder("invalid").getPath(), true));
        // load opens atg.ini with FileInputStream, so the file must exist after the refused call,
        // just without the key.
        assertNull(load().getProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP));

        assertTrue(service.setDynamoConfiguration(ROOT, true));
        assertEquals(ROOT, load().getProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP));
    }

    @Test
    public void atgClassPathEntryAddsModuleAndRequiredModules() throws Exception {
        // Set before startup so the root is known when the bundles resolve.
        System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, ROOT);
        startFramework();
        Bundle started = installBundle("started");
        started.start();
        // A bundle that is only resolved has no context of its own.
        Bundle resolved = installBundle("resolved");
        // das.txt can only come from a module that Sample requires.
        for (Bundle bundle : new Bundle[] { started, resolved }) {
            assertNotNull(bundle.getResource("sample.txt"));
            assertNotNull(bundle.getResource("das.txt"));
        }
    }

    @Test
    public void configurationFileThatIsDirectoryIsSkipped() throws Exception {
        // atg.ini as a directory must neither stop startup nor hide the property's root.
        assertTrue(mAtgIni.mkdir());
        System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, ROOT);
        assertEquals(ROOT, startFramework().getDynamoRoot());
    }

    @Test
    public void atgClassPathEntryWithoutValidRootAddsNothing() throws Exception {
        // No root property and no atg.ini: the bundle still starts and keeps its "." entry.
        startFramework();
        Bundle bundle = installBundle("bundle");
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(bundle.getResource("META-INF/MANIFEST.MF"));
        assertNull(bundle.getResource("sample.txt"));
    }

    private ATGLocationService startFramework() throws Exception {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.install.area", mTemp.getRoot().getAbsolutePath());
        properties.put("osgi.configuration.area", mConfigArea.getAbsolutePath());
        // Names the Java profile Equinox loads; the two areas keep framework data inside the
        // temporary folder.
        properties.put("osgi.java.profile", "JavaSE-1.7.profile");
        // Must come before startup, which reads these properties.
        EclipseStarter.setInitialProperties(properties);
        // Returns the system bundle's context.
        mContext = EclipseStarter.startup(new String[0], null);
        return mContext.getService(mContext.getServiceReference(ATGLocationService.class));
    }

    /** Installs a bundle folder whose Bundle-ClassPath is ., atg:Sample. */
    private Bundle installBundle(String pName) throws Exception {
        // Creates the bundle folder and its META-INF together; getParentFile gives the bundle
        // folder.
        File bundleDir = mTemp.newFolder(pName, "META-INF").getParentFile();
        Files.write(new File(bundleDir, "META-INF/MANIFEST.MF").toPath(), ("Manifest-Version: 1.0\n"
                + "Bundle-ManifestVersion: 2\nBundle-SymbolicName: " + pName + "\n"
                + "Bundle-ClassPath: ., atg:Sample\n").getBytes("UTF-8"));
        // The reference:file: prefix installs the folder where it is instead of copying it.
        return mContext.installBundle("reference:file:" + bundleDir.getAbsolutePath());
    }

    private void store(String pDynamoRoot) throws IOException {
        Properties properties = new Properties();
        properties.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, pDynamoRoot);
        // Creates atg.ini or truncates an existing one before the properties are written.
        OutputStream out = Files.newOutputStream(mAtgIni.toPath());
        try {
            properties.store(out, null);
        } finally {
            out.close();
        }
    }

    private Properties load() throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(mAtgIni);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }
}
