/*
 * Holds one process-wide GCP secret client in static fields for code that cannot get it by
 * injection. Either init sets it explicitly, or getInstance builds it lazily from the Environment.
 */
package vn.com.ralsanix.core.sec.cfg.adapter.gcp.holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.core.env.Environment;

import vn.com.ralsanix.core.sec.cfg.adapter.gcp.client.GcpSecretClient;
import vn.com.ralsanix.core.sec.cfg.adapter.gcp.dto.GCPSecretRequestDto;
import vn.com.ralsanix.core.sec.cfg.interfaces.interfaces.EnvSecretClient;

public class GcpSecretClientHolder {
	private static volatile EnvSecretClient<GCPSecretRequestDto> instance;
	private static volatile ObjectMapper objectMapper;

	/**
	 * Replaces the held client and mapper; later getInstance calls return this client unchanged.
	 */
	public static void init(EnvSecretClient<GCPSecretRequestDto> client, ObjectMapper mapper) {
		instance = client;
		objectMapper = mapper;
	}

	public static EnvSecretClient<GCPSecretRequestDto> getInstance(Environment env, ObjectMapper mapper) {
		// Double-checked locking on volatile fields lets only one thread build the client; once an
		// instance exists, the env and mapper arguments are ignored.
		if (instance == null) {
			synchronized (GcpSecretClientHolder.class) {
				if (instance == null) {
					objectMapper = mapper != null ? mapper : new ObjectMapper();
					instance = new GcpSecretClient.Builder()
						      .mapper(objectMapper).fromEnvProps(env)
						        .build();
				}
			}
		}
		return instance;
	}
}
