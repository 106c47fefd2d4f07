package vn.com.ralsanix.core.sec.cfg.registry;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.constant.EnvConstant;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.SecretProvider;
import vn.com.ralsanix.core.sec.cfg.interfaces.utils.PrefixChecker;

@Slf4j
public class SecretProviderRegistry {

    /**
     * Kept in configured order, which decides the winner when several providers support one
     * prefix.
     */
    private final List<SecretProvider> providers;

    public SecretProviderRegistry(List<SecretProvider> providers) {
        this.providers = providers;
    }

    /**
     * Each configured entry must be a class name with a public constructor taking (Environment,
     * ObjectMapper); a class that fails to load or construct is logged and skipped, and one that
     * is not a SecretProvider is dropped without a log. An absent key yields an empty registry.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static SecretProviderRegistry fromConfig(Environment env, ObjectMapper mapper) {
        List<String> providers = Binder.get(env)
                                       .bind(EnvConstant.PROVIDER_ENVIRONMENT_KEY, List.class)
                                       .orElse(Collections.emptyList());

        List<SecretProvider> list = new ArrayList<>();
        for (String clazz : providers) {
            try {
                Class<?> c = Class.forName(clazz);
                Constructor<?> constructor = c.getConstructor(Environment.class, ObjectMapper.class);
                Object instance = constructor.newInstance(env, mapper);
                if (instance instanceof SecretProvider sp) {
                    list.add(sp);
                }
            } catch (Exception e) {
                log.error("Failed to load secret provider class: " + clazz, e);
            }
        }
        return new SecretProviderRegistry(list);
    }

    public Object resolve(Object value) {
        String[] parts = new String[2];
        if (Objects.nonNull(value)) {
            if (value instanceof String s) {
                // Strings failing the prefix check resolve to null rather than to the original
                // string.
                if (!PrefixChecker.checkPrefix(s))
                    return null;
                // Limit 2 keeps any later "://" inside the path.
                parts = s.split("://", 2);
            }
            String prefix = parts[0];
            String valueString = parts[1];

            // Removes every "${" and cuts at the last "}", if any, so "${a/b#{k}}" becomes "a/b#{k}".
            valueString = valueString.replace("${", "");
            if (valueString.lastIndexOf('}') >= 0) {
                valueString = valueString.substring(0, valueString.lastIndexOf('}'));
            }
            String[] sliceValue = new String[2];
            if (valueString.contains("#{") && valueString.contains("}")) {
                sliceValue = splitByPlaceholder(valueString);
            }

            String key = null;
            String path = null;
            // Without "#{...}" sliceValue stays a two-element array of nulls, and a failed split
            // leaves it null; either way path stays null.
            if (Objects.nonNull(sliceValue) && sliceValue.length > 1) {
                key = sliceValue[1];
                path = sliceValue[0];
            }

            if (Objects.isNull(key) || key.isBlank()) {
                key = valueString;
            }

            String finalSecretPath = path;
            String finalKey = key;
            try {
                // Only the first provider whose supports accepts the prefix is asked. Its
                // exceptions are wrapped, logged and end as a null result.
                return providers.stream()
                                                         .filter(p -> p.supports(prefix))
                                                         .findFirst()
                                                         .map(p -> {
                                                             // Function.map cannot throw checked exceptions,
                                                             // hence the unchecked wrapper.
                                                             try {
                                                                 return p.resolveSecret(finalKey, finalSecretPath);
                                                             } catch (Exception e) {
                                                                 throw new RuntimeException(e);
                                                             }
                                                         }).orElse(null);
            } catch (Exception e) {
                log.error("Failed to resolve secret with prefix: " + prefix, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the text before the first "#{" and the text between it and the next "}", e.g.
     * "a/b#{k}x" gives ["a/b", "k"]; without both markers in that order it prints a message and
     * returns null.
     */
    public static String[] splitByPlaceholder(String input) {
        String startToken = "#{";
        String endToken = "}";

        // Kiểm tra và tìm vị trí của "#{" và "}"
        int startIndex = input.indexOf(startToken);
        // Searching from startIndex ignores any "}" before "#{".
        int endIndex = input.indexOf(endToken, startIndex);

        if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
            // Phần trước "#{"
            String part1 = input.substring(0, startIndex);

            // Phần bên trong "#{...}"
            String part2 = input.substring(startIndex + startToken.length(), endIndex);

            return new String[]{part1, part2};
        } else {
            System.out.println("Invalid format. Expected pattern #{...}");
            return null;
        }
    }

}
