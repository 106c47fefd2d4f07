/*
 * Serves a fixed map of property names to secret references, passing each looked-up value to the
 * registry so callers get the provider's secret instead of the reference.
 */
package vn.com.ralsanix.core.sec.cfg;

import java.util.Map;

import org.springframework.core.env.MapPropertySource;
import org.springframework.lang.Nullable;

import vn.com.ralsanix.core.sec.cfg.registry.SecretProviderRegistry;

public class JcaPropertiesSource extends MapPropertySource {
    private SecretProviderRegistry registry;

    public JcaPropertiesSource(String name, Map<String , Object> source, SecretProviderRegistry registry) {
        super(name, source);
        this.registry = registry ;
    }

    @Override
    @Nullable
    public Object getProperty(String name) {
        // An absent name gives null, and resolve returns null for it.
        Object value = super.getProperty(name);
        return registry.resolve(value);
    }

}
