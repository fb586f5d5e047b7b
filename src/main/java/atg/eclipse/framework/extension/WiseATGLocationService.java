/*
 * Combines several location sources into one service: the first source whose root passes
 * validation wins, and that root is copied to the higher-priority sources before it. Validation
 * asks the delegates that validate themselves and then checks that the root's module manager can
 * find the DAS module. setDynamoConfiguration stores a root in every source, validating it first
 * on request.
 */
package atg.eclipse.framework.extension;

public class WiseATGLocationService implements ATGLocationService {

    /**
     * Null entries are allowed and skipped throughout; array order is priority.
     */
    private ATGLocationService[] mAtgLocationServices;

    public WiseATGLocationService(ATGLocationService[] pAtgLocationServices) {

        mAtgLocationServices = pAtgLocationServices;

    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#getDynamoRoot()
     */
    @Override
    public String getDynamoRoot() {
        String dynamoRoot = null;

        // Returns the first root that passes isValid, or null if none does.
        for (int i = 0; i < mAtgLocationServices.length; i++) {

            ATGLocationService locationService = mAtgLocationServices[i];
            if (locationService != null) {
                dynamoRoot = locationService.getDynamoRoot();
                if (dynamoRoot != null) {
                    // performsValidation is always true here, so this comes down to isValid. For
                    // sources [system property, file, environment] where only the environment
                    // yields a valid root, the file and the system property are set to it, so the
                    // next lookup stops at the first source.
                    if (performsValidation() && isValid(dynamoRoot)) {
                        // propagate the found root to the preceding location services
                        for (int j = i - 1; j >= 0; j--) {
                            if (mAtgLocationServices[j] != null) {
                                mAtgLocationServices[j].setDynamoConfiguration(dynamoRoot, false);
                            }
                        }
                        break;
                    }
                    // A root that fails validation is discarded and the next source is tried, so
                    // null is returned when no source yields a valid root.
                    dynamoRoot = null;
                }
            }

        }

        return dynamoRoot;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#setDynamoConfiguration(java.lang.String, boolean)
     */
    @Override
    public boolean setDynamoConfiguration(String pDynamoRoot, boolean pValidate) {

        boolean result = false;

        // Sources are told not to validate again; the result is true if at least one of them
        // reports storing the root.
        if (pDynamoRoot != null && (!pValidate || isValid(pDynamoRoot))) {
            for (ATGLocationService locationService : mAtgLocationServices) {
                if (locationService != null) {
                    result |= locationService.setDynamoConfiguration(pDynamoRoot, false);
                }
            }
        }

        return result;
    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#isValid(java.lang.String)
     */
    @Override
    public boolean isValid(String pDynamoRoot) {

        boolean result = true;

        for (ATGLocationService location : mAtgLocationServices) {
            // Only self-validating sources are asked, which keeps isValid off the sources whose
            // isValid throws UnsupportedOperationException; the first false ends the check.
            if (location != null && location.performsValidation()) {
                result &= location.isValid(pDynamoRoot);
                if (!result) {
                    return result;
                }
            }
        }

        result &= validate(pDynamoRoot);

        return result;
    }

    protected boolean validate(String pDynamoRoot) {

        if (pDynamoRoot == null) {
            return false;
        }
        try {
            // A construction failure, such as no assembler.jar under the root, counts as invalid.
            UnversionedLocalAppModuleManagerProxy modmgr = new UnversionedLocalAppModuleManagerProxy(pDynamoRoot);

            Object dasModule = modmgr.getModule("DAS");

            return dasModule != null;

        } catch (Exception e) {
            return false;
        }

    }

    /* (non-Javadoc)
     * @see atg.eclipse.framework.extension.ATGLocationService#performsValidation()
     */
    @Override
    public boolean performsValidation() {
        return true;
    }

}
