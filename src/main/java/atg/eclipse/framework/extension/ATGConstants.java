package atg.eclipse.framework.extension;

/**
 * 
 * This interface provides constants for ATG related hooks
 * 
 */
public interface ATGConstants {

    /** The ATG home property */
    static final String ATG_HOME = "ATG_HOME";

    /** The ATG root property */
    static final String ATG_ROOT = "ATG_ROOT";

    /** Name of the ATG configuration file property */
    static final String ATG_CONFIG_PROP = "atg.config";

    /** Default name of the ATG configuration file */
    static final String ATG_DEFAULT_CONFIG_FILE = "atg.ini";

    /** System property for ATG root location */
    static final String ATG_DYNAMO_ROOT_PROP = "atg.dynamo.root";

    /** System property for ATG home location */
    static final String ATG_DYNAMO_HOME_PROP = "atg.dynamo.home";

    /** Dynamo root property */
    static final String DYNAMO_ROOT = "DYNAMO_ROOT";

    /** Dynamo home property */
    static final String DYNAMO_HOME = "DYNAMO_HOME";

}
