/*
 * Reads the dynamo root from the JVM system property atg.dynamo.root, falls back to the parent of
 * atg.dynamo.home, and writes roots back to that property. It is the first source in the location
 * service built by ATGAdaptorHook, so a value stored here takes precedence on later lookups.
 */
package atg.eclipse.framework.extension;

import java.io.File;

public class SystemPropertyATGLocationService implements ATGLocationService {

    @Override
    public String getDynamoRoot() {
        String dynamoRoot = System.getProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP);
        String dynamoHome = getDynamoHome();
        if (dynamoRoot == null && dynamoHome != null) {
            // The derivation matches the environment source: /opt/atg/home becomes
            // /opt/atg/home/.. on Unix.
            dynamoHome = dynamoHome.replace("/", File.separator);
            if (!dynamoHome.endsWith(File.separator)) {
                dynamoRoot = dynamoHome + File.separator + "..";
            } else {
                dynamoRoot = dynamoHome + "..";
            }
            if (dynamoRoot != null) {
                // Caching the derived root in the property makes later calls return it directly,
                // even if atg.dynamo.home changes afterwards.
                System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, dynamoRoot);
            }
        }

        return dynamoRoot;
    }

    /**
     * Get the dynamo home
     * 
     * @return The dynamo home or null if not found
     */
    public String getDynamoHome() {
        return System.getProperty(ATGConstants.ATG_DYNAMO_HOME_PROP);
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#setDynamoConfiguration(java.lang.String, boolean)
     */
    @Override
    public boolean setDynamoConfiguration(String pDynamoRoot, boolean pValidate) {
        if (pDynamoRoot != null) {
            System.setProperty(ATGConstants.ATG_DYNAMO_ROOT_PROP, pDynamoRoot);
        }
        // Returns false even after storing a root, so it never makes
        // WiseATGLocationService.setDynamoConfiguration report success.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#isValid(java.lang.String)
     */
    @Override
    public boolean isValid(String pDynamoRoot) {
        // Not called by WiseATGLocationService, since performsValidation is false.
        throw new UnsupportedOperationException();
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#performsValidation()
     */
    @Override
    public boolean performsValidation() {
        return false;
    }

}
