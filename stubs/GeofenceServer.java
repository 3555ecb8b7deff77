// Stand-in for the geofence server, which can't be had here: HTTPS on 127.0.0.1 for
// geo.geofences.example, answering the SDK's GET /apps/{appKey}/geofences/{hash} from a JSON file.
// Run it from the repository's root: java stubs/GeofenceServer.java [geofences file, stubs/geofences.json unless given] [port, 443 unless given]
// Its certificate is stubs/geo-server.p12; the SDK trusts it through stubs/geo-trust.p12
// (-Djavax.net.ssl.trustStore=stubs/geo-trust.p12, password valnoto) and finds it through stubs/hosts.

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GeofenceServer {

    private static final Pattern REQUEST = Pattern.compile("/apps/[^/]+/geofences/([^/]+)");
    private static final Pattern ENTRY = Pattern.compile("\\{[^{}]*\\}");

    public static void main(String[] args) throws Exception {
        String list = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/geofences.json"))).trim();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        String hash = hash(list);

        char[] password = "valnoto".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/geo-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Matcher request = REQUEST.matcher(exchange.getRequestURI().getPath());
            boolean found = "GET".equals(exchange.getRequestMethod()) && request.matches();
            // {} tells the SDK that the list it holds is still the current one
            byte[] body = (!found ? "" : request.group(1).equals(hash) ? "{}" : list).getBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                    + (found ? "200, " + (body.length == 2 ? "{} (no change)" : "the list, hash " + hash) : "404"));
            exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Geofence server stand-in on https://geo.geofences.example:" + port + " (127.0.0.1), list hash " + hash);
    }

    /** As GeofencesManager.createHash: CRC32 of each entry's id, latitude, longitude and radius as text. */
    static String hash(String list) {
        StringBuilder all = new StringBuilder();
        Matcher entry = ENTRY.matcher(list);
        while (entry.find()) {
            String geofence = entry.group();
            all.append((int) number(geofence, "loc_key")).append(number(geofence, "lat"))
                    .append(number(geofence, "long")).append((int) number(geofence, "radius"));
        }
        CRC32 crc = new CRC32();
        crc.update(all.toString().getBytes());
        return String.valueOf(crc.getValue());
    }

    private static double number(String geofence, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(geofence);
        if (!value.find())
            throw new IllegalArgumentException("no " + key + " in " + geofence);
        return Double.parseDouble(value.group(1));
    }
}
