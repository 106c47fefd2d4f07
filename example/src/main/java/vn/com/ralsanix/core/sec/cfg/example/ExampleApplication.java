package vn.com.ralsanix.core.sec.cfg.example;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.aws.dto.AWSSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto.GCPSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.adapter.vault.dto.VaultSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

/**
 * Prints every {@code example.*} property as the application reads it, then one lookup through
 * each auto-configured client bean, and ends.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner printSecrets(Environment environment, @Value("${example.db-password}") String dbPassword,
            EnvSecretClient<VaultSecretRequestDto> vault, EnvSecretClient<AWSSecretRequestDto> aws,
            EnvSecretClient<GCPSecretRequestDto> gcp) {
        return args -> {
            Map<String, String> example = Binder.get(environment)
                    .bind("example", Bindable.mapOf(String.class, String.class)).get();
            example.forEach((name, value) -> System.out.println("example." + name + " = " + value));
            System.out.println("@Value example.db-password = " + dbPassword);

            VaultSecretRequestDto vaultRequest = new VaultSecretRequestDto();
            vaultRequest.setSecretPath("secret/app");
            vaultRequest.setSecretKey("password");
            vaultRequest.setVersion("1");
            System.out.println("Vault bean, secret/app password version 1 = " + vault.getSecret(vaultRequest));

            AWSSecretRequestDto awsRequest = new AWSSecretRequestDto();
            awsRequest.setSecretPath("prod/app");
            awsRequest.setSecretKey("db_user");
            System.out.println("AWS bean, prod/app db_user = " + aws.getSecret(awsRequest));

            GCPSecretRequestDto gcpRequest = new GCPSecretRequestDto();
            gcpRequest.setSecretKey("api-token");
            gcpRequest.setVersion("1");
            System.out.println("GCP bean, api-token version 1 = " + gcp.getSecret(gcpRequest));
        };
    }
}
