// Stand-in for the signature SDK's verification result; the SDK itself is not part of this project.
package com.guardtime.tsp;

public class GTVerificationResult {
    private final boolean valid;

    GTVerificationResult(boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
