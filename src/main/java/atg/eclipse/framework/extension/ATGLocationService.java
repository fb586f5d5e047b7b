package atg.eclipse.framework.extension;

/**
 * Source of the ATG installation root. Callers must check performsValidation before isValid,
 * because some implementations throw UnsupportedOperationException.
 */
public interface ATGLocationService {

    /**
     * Get the dynamo root path
     * 
     * @return The dynamo root (null if not found)
     */
    String getDynamoRoot();

    /**
     * Set the dynamo root
     * 
     * @param pDynamoRoot
     * @param pValidate true if validation must be performed
     * @return true if the dynamo configuration is set
     */
    boolean setDynamoConfiguration(String pDynamoRoot, boolean pValidate);

    /**
     * Tells if the dynamo root is valid or not
     * 
     * @param pDynamoRoot
     * @return true if the dynamo root is valid
     */
    boolean isValid(String pDynamoRoot);

    /**
     *
     * @return true if the service performs a location validation
     */
    boolean performsValidation();
}
