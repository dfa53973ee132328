// Stand-in for the four web services that CheckBase names: the regular and the alternative
// publications file and extending service. Reached through the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), it tells them apart by the URL's path.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Serves the calendars of a file with one line a round, "SERVICE SECONDS HEX", followed by
 * "pub" for a published round; SERVICE is "regular" or "alternative". Rounds are in time order.
 */
public class StubServices {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.err.println("Services listening on port " + args[0]);
    }

    /** Starts the services on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String calendarsFile) throws IOException {
        Map<String, List<String[]>> calendars = new HashMap<>();
        for(String line : Files.readAllLines(Path.of(calendarsFile))) {
            String[] round = line.trim().split("\\s+");
            if(round.length >= 3) {
                calendars.computeIfAbsent(round[0], service -> new ArrayList<>()).add(round);
            }
        }
        List<String[]> regular = calendars.getOrDefault("regular", List.of());
        List<String[]> alternative = calendars.getOrDefault("alternative", List.of());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/gt-controlpublications.bin", exchange -> publications(exchange, regular));
        server.createContext("/alt-publications.bin", exchange -> publications(exchange, alternative));
        server.createContext("/gt-extendingservice", exchange -> extend(exchange, regular));
        server.createContext("/alt-ext", exchange -> extend(exchange, alternative));
        server.start();
        return server;
    }

    /** The published rounds, one "SECONDS HEX" line each, then the SHA-256 of those lines. */
    private static void publications(HttpExchange exchange, List<String[]> calendar) throws IOException {
        StringBuilder text = new StringBuilder();
        for(String[] round : calendar) {
            if(published(round)) {
                text.append(round[1]).append(' ').append(round[2]).append('\n');
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            answer(exchange, 200, text + HexFormat.of().formatHex(digest) + "\n");
        } catch (NoSuchAlgorithmException e) {
            answer(exchange, 500, e.getMessage());
        }
    }

    /** Adds the first published round at or after the signature's time, if its calendar hash is ours. */
    private static void extend(HttpExchange exchange, List<String[]> calendar) throws IOException {
        Properties signature = new Properties();
        signature.load(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
        String hash = signature.getProperty("hash");
        String time = signature.getProperty("time");
        String calendarHash = signature.getProperty("calendar");
        if(hash == null || calendarHash == null || time == null || !time.matches("\\d+")) {
            answer(exchange, 400, "request is not a signature with hash, time and calendar");
            return;
        }
        long seconds = Long.parseLong(time);
        String[] publication = null;
        boolean ours = false;
        for(String[] round : calendar) {
            long roundSeconds = Long.parseLong(round[1]);
            if(publication == null && published(round) && roundSeconds >= seconds) {
                publication = round;
            }
            ours |= roundSeconds == seconds && round[2].equals(calendarHash);
        }
        if(publication == null) {
            answer(exchange, 400, "service returned error 100: no publication yet for time " + time);
        } else if(!ours) {
            answer(exchange, 400, "past history chains do not match");
        } else {
            answer(exchange, 200, "hash=" + hash + "\ntime=" + time + "\ncalendar=" + calendarHash
                + "\npublication=" + publication[1] + " " + publication[2] + "\n");
        }
    }

    private static boolean published(String[] round) {
        return round.length > 3 && "pub".equals(round[3]);
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
