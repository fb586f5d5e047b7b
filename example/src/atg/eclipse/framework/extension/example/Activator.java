package atg.eclipse.framework.extension.example;

import java.net.URL;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import atg.eclipse.framework.extension.ATGLocationService;

/**
 * Example bundle: its Bundle-ClassPath holds atg:Sample. On start it prints the root that
 * ATGLocationService gives and where its own class loader finds the files of Sample and DAS.
 */
public class Activator implements BundleActivator {

    @Override
    public void start(BundleContext pContext) throws Exception {
        ATGLocationService locationService = pContext.getService(pContext
                .getServiceReference(ATGLocationService.class));
        System.out.println("ATG root: " + locationService.getDynamoRoot());

        for (String file : new String[] { "sample.txt", "das.txt" }) {
            URL url = getClass().getClassLoader().getResource(file);
            if (url != null) {
                System.out.println(file + ": " + url);
            }
        }
    }

    @Override
    public void stop(BundleContext pContext) throws Exception {
        // nothing
    }
}
