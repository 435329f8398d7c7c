/*
 * Immutable pass/fail outcome of a manifest validation; the private constructor leaves ok(), which
 * carries an empty message, and error(message) as the only ways to build one.
 */
package com.alsator.train.manifest;

/** Result of validating a manifest operation. */
public class FreightManifestValidationResult {
    private final boolean valid;
    private final String message;

    private FreightManifestValidationResult(boolean valid, String message) {
        this.valid = valid;
        this.message = message;
    }

    public static FreightManifestValidationResult ok() {
        return new FreightManifestValidationResult(true, "");
    }

    public static FreightManifestValidationResult error(String message) {
        return new FreightManifestValidationResult(false, message);
    }

    public boolean isValid() {
        return valid;
    }

    public String getMessage() {
        return message;
    }
}
