/*
 * Names the secret source prefixes with their lowercase text and turns a text back into its
 * constant, defaulting to UNKNOWN.
 */
package vn.com.ralsanix.core.sec.cfg.interfaces.enums;

public enum PrefixProviderEnums {
    VAULT("vault"),
    AWS("aws"),
    GCP("gcp"),
	ENCRYPT("encrypt"),
    UNKNOWN("unknown");

    private final String value;

    PrefixProviderEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PrefixProviderEnums fromString(String value) {
        if (value == null) {
            return UNKNOWN;
        }
        
        for (PrefixProviderEnums provider : PrefixProviderEnums.values()) {
            // Case is ignored, so "AWS" gives AWS, while "azure" finds no match and gives UNKNOWN.
            if (provider.getValue().equalsIgnoreCase(value)) {
                return provider;
            }
        }
        
        return UNKNOWN;
    }
}
