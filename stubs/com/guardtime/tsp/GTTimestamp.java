// Stand-in for the signature SDK's signature; the SDK itself is not part of this project.
package com.guardtime.tsp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Plain-text signature: lines hash=HEX (the data hash), time=SECONDS (signing time),
 * calendar=HEX (the calendar's hash for that round) and, once extended,
 * publication=SECONDS HEX.
 */
public class GTTimestamp {
    private final Properties fields;

    private GTTimestamp(Properties fields) {
        this.fields = fields;
    }

    public static GTTimestamp getInstance(InputStream in) throws IOException, GTException {
        Properties fields = new Properties();
        fields.load(in);
        for(String name : new String[] {"hash", "time", "calendar"}) {
            if(fields.getProperty(name) == null) {
                throw new GTException("not a signature: no " + name + "= line");
            }
        }
        return new GTTimestamp(fields);
    }

    public String getDataHash() {
        return fields.getProperty("hash");
    }

    public boolean isExtended() {
        return fields.getProperty("publication") != null;
    }

    /** Valid when extended, the hash is this signature's own and its publication is in the file. */
    public GTVerificationResult verify(String dataHash, GTPublicationsFile publications) {
        return new GTVerificationResult(isExtended() && getDataHash().equals(dataHash)
            && publications.contains(fields.getProperty("publication")));
    }

    public byte[] getEncoded() {
        StringBuilder text = new StringBuilder();
        for(String name : new String[] {"hash", "time", "calendar", "publication"}) {
            if(fields.getProperty(name) != null) {
                text.append(name).append('=').append(fields.getProperty(name)).append('\n');
            }
        }
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
