/*
 * Reads the dynamo root from environment variables and cannot change them. DYNAMO_ROOT is
 * preferred over ATG_ROOT; when neither is set, the root is taken as the parent of DYNAMO_HOME or,
 * failing that, of ATG_HOME.
 */
package atg.eclipse.framework.extension;

import java.io.File;

public class SystemEnvATGLocationService implements ATGLocationService {

    @Override
    public String getDynamoRoot() {
        String dynamoHome = getDynamoHome();
        String dynamoRoot;

        if ((dynamoRoot = System.getenv(ATGConstants.DYNAMO_ROOT)) == null) {
            dynamoRoot = System.getenv(ATGConstants.ATG_ROOT);
        }

        if (dynamoRoot == null && dynamoHome != null) {
            // Forward slashes become the platform separator before '..' is appended: on Windows
            // C:/ATG/home gives C:\ATG\home\.., and on Unix /opt/atg/home/ gives /opt/atg/home/..
            // with no doubled separator.
            dynamoHome = dynamoHome.replace("/", File.separator);
            if (!dynamoHome.endsWith(File.separator)) {
                dynamoRoot = dynamoHome + File.separator + "..";
            } else {
                dynamoRoot = dynamoHome + "..";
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
        String dynamoHome;

        if ((dynamoHome = System.getenv(ATGConstants.DYNAMO_HOME)) == null) {
            dynamoHome = System.getenv(ATGConstants.ATG_HOME);
        }
        return dynamoHome;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#setDynamoConfiguration(java.lang.String, boolean)
     */
    @Override
    public boolean setDynamoConfiguration(String pDynamoRoot, boolean pValidate) {
        // Returns false because environment variables cannot be set here, so a root passed on by
        // WiseATGLocationService leaves this source unchanged.
        return false;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#isValid(java.lang.String)
     */
    @Override
    public boolean isValid(String pDynamoRoot) {
        // Accepts any root, but performsValidation is false, so WiseATGLocationService never asks.
        return true;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#performsValidation()
     */
    @Override
    public boolean performsValidation() {
        return false;
    }

}
