package vn.com.ralsanix.core.sec.cfg.constant;

public class EnvConstant {

    /**
     * Name of the property source added first to hold matched secret references.
     */
    public static final String RESOLVE_SECRET_PROPERTIES = "resolvedSecrets";

    /**
     * Has the application properties, flag which is direct to secret source provider impl class
     */
    public static final String PROVIDER_ENVIRONMENT_KEY = "jcanary.secure-config.providers";

}
