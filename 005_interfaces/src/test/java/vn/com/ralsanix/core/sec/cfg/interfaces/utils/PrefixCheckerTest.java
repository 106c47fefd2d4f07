package vn.com.ralsanix.core.sec.cfg.interfaces.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import vn.com.ralsanix.core.sec.cfg.interfaces.enums.PrefixProviderEnums;

class PrefixCheckerTest {

    @Test
    void knownPrefixesInAnyCaseAreReferences() {
        assertThat(PrefixChecker.checkPrefix("vault://${secret/app#{password}}")).isTrue();
        assertThat(PrefixChecker.checkPrefix("AWS://${prod/app#{db_pass}}")).isTrue();
        assertThat(PrefixChecker.checkPrefix("Gcp:api-token", ":")).isTrue();
        assertThat(PrefixChecker.checkPrefix("encrypt://${blob}")).isTrue();
        assertThat(PrefixProviderEnums.fromString("Vault")).isEqualTo(PrefixProviderEnums.VAULT);
    }

    @Test
    void unknownEmptyOrNullAreNotReferences() {
        assertThat(PrefixChecker.checkPrefix("http://example.org")).isFalse();
        assertThat(PrefixChecker.checkPrefix("")).isFalse();
        assertThat(PrefixChecker.checkPrefix(null)).isFalse();
        assertThat(PrefixProviderEnums.fromString(null)).isEqualTo(PrefixProviderEnums.UNKNOWN);
    }
}
