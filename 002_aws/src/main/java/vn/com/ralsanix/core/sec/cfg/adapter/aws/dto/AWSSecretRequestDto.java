package vn.com.ralsanix.core.sec.cfg.adapter.aws.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.SecretDto;

/**
 * <p>
 * Data object representing a request to fetch a secret from AWS Secrets Manager.
 * Extends {@link SecretDto} and adds the AWS-specific secret path.
 * </p>
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class AWSSecretRequestDto extends SecretDto {

    /**
     * Path or identifier of the secret in AWS Secrets Manager.
     */
    private String secretPath;
}
