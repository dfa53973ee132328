// Stand-in for the signature SDK's HTTP transport; the SDK itself is not part of this project.
package com.guardtime.transport;

import com.guardtime.tsp.GTException;
import com.guardtime.tsp.GTPublicationsFile;
import com.guardtime.tsp.GTTimestamp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SimpleHttpStamper {

    /** GET the publications file from the URL. */
    public static GTPublicationsFile getPublicationsFile(String url) throws IOException, GTException {
        return new GTPublicationsFile(new String(send(url, null), StandardCharsets.UTF_8));
    }

    /** POST the signature to the extending service at the URL; the answer is the extended one. */
    public static GTTimestamp extend(GTTimestamp timestamp, String url) throws IOException, GTException {
        return GTTimestamp.getInstance(new ByteArrayInputStream(send(url, timestamp.getEncoded())));
    }

    /** A non-200 answer is thrown as a GTException with the answer's body as its message. */
    private static byte[] send(String url, byte[] body) throws IOException, GTException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if(body != null) {
            connection.setDoOutput(true); // makes it a POST
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new GTException(new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        }
        return connection.getInputStream().readAllBytes();
    }
}
