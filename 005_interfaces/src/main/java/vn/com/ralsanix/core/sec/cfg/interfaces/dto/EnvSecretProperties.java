/*
 * Declares a class with no fields, methods or constructors of its own.
 */
package vn.com.ralsanix.core.sec.cfg.interfaces.dto;

public class EnvSecretProperties {
}
