/*
 * Lets a bundle classpath name an ATG module instead of a jar, so an entry such as atg:DAS is
 * expanded into the jars of that module and the modules it requires. addClassPathEntry looks up
 * the ATGLocationService registered by ATGAdaptorHook to get the dynamo root. It loads AppUtils
 * from that installation through AppUtilsProxy and hands each resulting path to the host
 * ClasspathManager. The other hook callbacks return null or do nothing.
 */
package atg.eclipse.framework.extension;

import java.io.File;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.eclipse.osgi.baseadaptor.BaseData;
import org.eclipse.osgi.baseadaptor.bundlefile.BundleEntry;
import org.eclipse.osgi.baseadaptor.hooks.ClassLoadingHook;
import org.eclipse.osgi.baseadaptor.loader.BaseClassLoader;
import org.eclipse.osgi.baseadaptor.loader.ClasspathEntry;
import org.eclipse.osgi.baseadaptor.loader.ClasspathManager;
import org.eclipse.osgi.framework.adaptor.BundleProtectionDomain;
import org.eclipse.osgi.framework.adaptor.ClassLoaderDelegate;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class ATGClassLoadingHook implements ClassLoadingHook {

	/**
	 * Marks a classpath entry as an ATG module reference; everything after it is the module name.
	 */
	public static final String ATG_LIB_PREFIX = "atg:";

	public ATGClassLoadingHook() {
		super();
	}

	@Override
	public byte[] processClass(String pName, byte[] pClassbytes,
			ClasspathEntry pClasspathEntry, BundleEntry pEntry,
			ClasspathManager pManager) {

		return null;
	}

	@Override
	public boolean addClassPathEntry(ArrayList<ClasspathEntry> pCpEntries,
			String pCp, ClasspathManager pHostmanager, BaseData pSourcedata,
			ProtectionDomain pSourcedomain) {

		/* if doesn't start with atg:, ignore */
		if (!pCp.startsWith(ATG_LIB_PREFIX)) {
			// Entries without the prefix add nothing here and report false.
			return false;
		}

		AppUtilsProxy appUtilsProxy = null;

		// get dynamo root

		BundleContext context = pSourcedata.getBundle()
				.getBundleContext();
		// A bundle that is resolved but not started has no context: use the system bundle's.
		if (context == null) {
			context = Utils.sSystemBundleContext;
		}

		// The service is looked up on every call, so a root stored through setDynamoConfiguration
		// is seen by the next bundle whose classpath is built.
		ServiceReference<ATGLocationService> atgLocationRef = context
				.getServiceReference(ATGLocationService.class);

		if (atgLocationRef != null) {
			ATGLocationService atgLocationService = context
					.getService(atgLocationRef);
			if (atgLocationService != null) {
				String dynamoRoot = atgLocationService.getDynamoRoot();
				// Released as soon as the root is read; the service object is not kept.
				context.ungetService(atgLocationRef);

				if (dynamoRoot != null) {
					// A new proxy, and with it a new class loader over assembler.jar, is built for
					// each prefixed entry; a construction failure is logged and yields null, which
					// ends in false.
					appUtilsProxy = getAppUtilsProxy(dynamoRoot);
					if (appUtilsProxy != null) {
						// resolve classpath

						String moduleName = pCp.substring(ATG_LIB_PREFIX
								.length());

						// For atg:DAS the module name is DAS; the dynamo root is passed both as
						// root and as module path, and the returned module list is turned into a
						// classpath string below.
						String moduleList = appUtilsProxy.getRequiredModules(
								moduleName, dynamoRoot, dynamoRoot);

						String classpath = appUtilsProxy.getClassPath(
								moduleList, dynamoRoot, dynamoRoot);

						// AppUtilsProxy returns null when its reflective call fails, so a failure
						// in this step ends here.
						if (classpath == null) {
							return false;
						}

						// parse classpath

						/* build entries, skipping those that cannot be resolved */
						StringTokenizer paths = new StringTokenizer(classpath,
								File.pathSeparator);
						// True once at least one path resolves: for a.jar:b.jar on a platform
						// whose path separator is ':', where only b.jar resolves, one entry is
						// added and the result is true.
						boolean result = false;
						while (paths.hasMoreTokens()) {
							String libPath = paths.nextToken();
							ClasspathEntry cpEntry = pHostmanager
									.getExternalClassPath(libPath, pSourcedata,
											pSourcedomain);
							if (cpEntry != null) {
								pCpEntries.add(cpEntry);
								result = true;
							}
						}

						return result;
					}
				} else {
					Utils.log(LogService.LOG_DEBUG, "Dynamo root not found!");
				}
			}
		}

		// Reached when there is no location service, no root or no proxy; only a missing root is
		// logged.
		return false;
	}

	/**
	 * Wraps the proxy constructor so that any failure, such as assembler.jar lacking the AppUtils
	 * class, is logged as an error and returned as null.
	 */
	private AppUtilsProxy getAppUtilsProxy(String atgLocation) {
		AppUtilsProxy appUtilsProxy;
		try {
			appUtilsProxy = new AppUtilsProxy(atgLocation);
		} catch (Exception e) {
			appUtilsProxy = null;
			Utils.log(LogService.LOG_ERROR,
					String.format("Could not instantiate %s",
							AppUtilsProxy.class.getCanonicalName()), e);
		}
		return appUtilsProxy;
	}

	@Override
	public String findLibrary(BaseData pData, String pLibName) {

		return null;
	}

	@Override
	public ClassLoader getBundleClassLoaderParent() {

		return null;
	}

	@Override
	public BaseClassLoader createClassLoader(ClassLoader pParent,
			ClassLoaderDelegate pDelegate, BundleProtectionDomain pDomain,
			BaseData pData, String[] pBundleclasspath) {

		return null;
	}

	@Override
	public void initializedClassLoader(BaseClassLoader pBaseClassLoader,
			BaseData pData) {

	}

}
