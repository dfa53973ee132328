// Stand-in for the signature SDK's publications file; the SDK itself is not part of this project.
package com.guardtime.tsp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

/**
 * Plain-text publications file: one line "SECONDS HEX" for each publication,
 * then a last line with the SHA-256 (hex) of all the lines above it.
 */
public class GTPublicationsFile {
    private final List<String> publications;
    private final String digest;

    public GTPublicationsFile(String text) {
        List<String> lines = text.lines().map(String::trim).toList();
        publications = lines.subList(0, Math.max(lines.size() - 1, 0));
        digest = lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }

    /** Stands in for the check of the real file's signature: the digest line must match. */
    public GTVerificationResult verifySignature() throws NoSuchAlgorithmException {
        String body = publications.isEmpty() ? "" : String.join("\n", publications) + "\n";
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
        return new GTVerificationResult(HexFormat.of().formatHex(hash).equals(digest));
    }

    boolean contains(String publication) {
        return publications.contains(publication);
    }
}
