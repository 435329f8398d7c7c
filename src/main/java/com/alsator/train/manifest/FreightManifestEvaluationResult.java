/*
 * Immutable outcome of evaluating a manifest: either complete, with a fixed status text, or
 * waiting, with a status message the caller supplies. The private constructor means results can
 * only come from these two factories, so `complete` is true exactly when the fixed text is used.
 */
package com.alsator.train.manifest;

public class FreightManifestEvaluationResult {
    private final boolean complete;
    private final String statusMessage;

    private FreightManifestEvaluationResult(boolean complete, String statusMessage) {
        this.complete = complete;
        this.statusMessage = statusMessage;
    }

    public static FreightManifestEvaluationResult complete() {
        return new FreightManifestEvaluationResult(true, "Cargo manifest complete");
    }

    public static FreightManifestEvaluationResult waiting(String statusMessage) {
        return new FreightManifestEvaluationResult(false, statusMessage);
    }

    public boolean isComplete() {
        return complete;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
