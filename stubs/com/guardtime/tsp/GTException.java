// Stand-in for the signature SDK's exception; the SDK itself is not part of this project.
package com.guardtime.tsp;

public class GTException extends Exception {
    public GTException(String message) {
        super(message);
    }
}
