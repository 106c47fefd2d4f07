package vn.com.ralsanix.core.sec.cfg.interfaces.dto;

import lombok.Data;

@Data
public class SecretDto {
	private String secretKey;
	private String version;
	/**
	 * Lombok names this getter isRealtime() and the setter setRealtime().
	 */
	private boolean isRealtime; // Indicates if secret is realtime
}
