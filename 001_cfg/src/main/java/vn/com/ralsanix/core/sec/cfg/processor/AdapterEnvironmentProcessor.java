package vn.com.ralsanix.core.sec.cfg.processor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.EnumerablePropertySource;
import org.springframework.core.env.PropertySource;

import vn.com.ralsanix.core.sec.cfg.JcaPropertiesSource;
import vn.com.ralsanix.core.sec.cfg.constant.EnvConstant;
import vn.com.ralsanix.core.sec.cfg.interfaces.utils.PrefixChecker;
import vn.com.ralsanix.core.sec.cfg.registry.SecretProviderRegistry;

@Slf4j
public class AdapterEnvironmentProcessor implements EnvironmentPostProcessor {

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        ObjectMapper mapper = new ObjectMapper();
        SecretProviderRegistry registry = SecretProviderRegistry.fromConfig(environment, mapper);

        Map<String, Object> resolved = new HashMap<>();
        for (PropertySource<?> ps : environment.getPropertySources()) {
            String sourceName = ps.getName();
            // Sources iterate highest precedence first and put overwrites, so for a name defined
            // in several files the lowest-precedence file's value is kept.
            if (sourceName.contains("application")
                    && (sourceName.contains(".yaml") || sourceName.contains(".yml") || sourceName.contains(".properties"))
                    && ps instanceof EnumerablePropertySource<?> eps) {
                for (String name : eps.getPropertyNames()) {
                    Object value = eps.getProperty(name);
                    if (value instanceof String s && s.matches("^[a-zA-Z]+://.+") && PrefixChecker.checkPrefix(s)) {
                        // resolvePlaceholders leaves unresolvable placeholders as written; resolve
                        // later strips their "${" and final "}".
                        String secretValue = environment.resolvePlaceholders(s);
                        resolved.put(name, secretValue);
                    }
                }
            }
        }

        if (!resolved.isEmpty()) {
            // Add mới lên đầu để ưu tiên cao hơn
            environment.getPropertySources().addFirst(new JcaPropertiesSource(EnvConstant.RESOLVE_SECRET_PROPERTIES, resolved, registry));
        }

    }

}
