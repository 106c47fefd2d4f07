package vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto;

import vn.com.ralsanix.core.sec.cfg.interfaces.dto.SecretDto;

/**
 * <p>
 * GCP secret requests dto
 * </p>
 *
 */
public class GCPSecretRequestDto extends SecretDto{

}
