/*
 * Stand-in for a NAS box on the LAN (a device, so plain). It is not part of the app: tests and the
 * start program run it on this machine. It answers SSDP M-SEARCH requests on its own address with
 * the URL of its UPnP device description, and serves that description over HTTP. Every value comes
 * from its settings (standin/nas.properties, overridable per box), none from code.
 */
package standin.nas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NasStandIn implements Closeable {
    private final Properties settings;
    private HttpServer http;
    private DatagramSocket ssdp;
    private volatile boolean reachable = true;
    /** Parts of the box that close with it (see {@link #closeWith}). */
    private final List<Closeable> parts = new ArrayList<>();

    /** The settings of the first box. */
    public static Properties defaults() {
        return settings("nas");
    }

    /**
     * The settings of a box: standin/BOX.properties, then each system property
     * "standin.BOX.KEY" over KEY (so that two builds on one machine can use other addresses).
     */
    public static Properties settings(String box) {
        Properties properties = new Properties();
        try (InputStream in = NasStandIn.class.getResourceAsStream("/standin/" + box + ".properties")) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String prefix = "standin." + box + ".";
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                properties.setProperty(name.substring(prefix.length()), System.getProperty(name));
            }
        }
        return properties;
    }

    public NasStandIn(Properties settings) {
        this.settings = settings;
    }

    public String get(String key) {
        return settings.getProperty(key);
    }

    public InetAddress address() throws IOException {
        return InetAddress.getByName(get("address"));
    }

    /** http://address[:port], the way the app writes a box's URLs. */
    public String baseUrl() {
        String port = get("http.port");
        return "http://" + get("address") + ("80".equals(port) ? "" : ":" + port);
    }

    public String descriptionUrl() {
        return baseUrl() + "/description.xml";
    }

    /** The address:port that takes this box's M-SEARCH requests. */
    public String ssdpTarget() {
        return get("address") + ":" + get("ssdp.port");
    }

    /** A box that is switched off answers no search; its HTTP server stays up. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public NasStandIn start() throws IOException {
        InetAddress address = address();
        // A box on the LAN lands in this machine's ARP table; the engine stand-in reads this setting
        // where the table has no entry (loopback addresses never do).
        if (get("macAddress") != null) {
            System.setProperty("standin.arp." + address.getHostAddress(), get("macAddress"));
        }
        serve("/standin/nas-description.xml");
        NasDtcpPlus.install(this);
        NasPages.install(this);
        NasUpload.install(this);
        return this;
    }

    /**
     * Serves a description (a template resource, filled from the settings) at {@link #descriptionUrl()}
     * and answers M-SEARCH requests for its devices. The renderer stand-in serves its own this way.
     */
    public void serve(String description) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address(), Integer.parseInt(get("http.port"))), 0);
        http.createContext("/description.xml", exchange ->
                respond(exchange, 200, "text/xml; charset=utf-8", fill(resource(description))));
        // Each exchange runs on a thread of its own, as on a box: a client that stops sending
        // holds only its own connection.
        ExecutorService exchanges = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-http-" + get("address"));
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(exchanges);
        closeWith(exchanges::shutdownNow);
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(address(), Integer.parseInt(get("ssdp.port"))));
        Thread thread = new Thread(() -> answerSearches(description), "standin-ssdp-" + get("address"));
        thread.setDaemon(true);
        thread.start();
    }

    private void answerSearches(String description) {
        byte[] buffer = new byte[2048];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!reachable || !request.startsWith("M-SEARCH")) {
                    continue;
                }
                // Each device of the description answers for itself, the root device first. ST
                // answers with what was searched (the device type for ssdp:all); USN is the UDN
                // alone when the UDN was searched.
                String target = searchTarget(request);
                List<String[]> devices = devices(description);
                for (String[] device : devices) {
                    if (!matchesTarget(target, device, device == devices.get(0))) {
                        continue;
                    }
                    String st = target.equals("ssdp:all") ? device[0] : target;
                    String answer = "HTTP/1.1 200 OK\r\n"
                            + "CACHE-CONTROL: max-age=1800\r\n"
                            + "EXT:\r\n"
                            + "LOCATION: " + descriptionUrl() + "\r\n"
                            + "SERVER: Linux/1.0 UPnP/1.0 standin/1.0\r\n"
                            + "ST: " + st + "\r\n"
                            + "USN: " + device[1] + (st.equals(device[1]) ? "" : "::" + st) + "\r\n\r\n";
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    ssdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // A lost answer is what a real network does too.
            }
        }
    }

    private static String searchTarget(String request) {
        Matcher st = Pattern.compile("(?im)^ST:[ \\t]*(\\S+)").matcher(request);
        return st.find() ? st.group(1) : "";
    }

    private static boolean matchesTarget(String target, String[] device, boolean root) {
        return target.equals("ssdp:all") || (root && target.equals("upnp:rootdevice"))
                || target.equals(device[0]) || target.equals(device[1]);
    }

    /** Type and UDN of each device of the description (root and embedded), the root device first. */
    private List<String[]> devices(String description) throws IOException {
        List<String[]> devices = new ArrayList<>();
        Matcher device = Pattern.compile("(?s)<deviceType>(.*?)</deviceType>.*?<UDN>(.*?)</UDN>")
                .matcher(fill(resource(description)));
        while (device.find()) {
            devices.add(new String[] {device.group(1).trim(), device.group(2).trim()});
        }
        return devices;
    }

    /** Replaces ${key} with the setting of that name; ${baseUrl} with {@link #baseUrl()}. */
    public String fill(String template) {
        Matcher matcher = Pattern.compile("\\$\\{([A-Za-z0-9_.]+)}").matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = key.equals("baseUrl") ? baseUrl() : get(key);
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static String resource(String name) throws IOException {
        try (InputStream in = NasStandIn.class.getResourceAsStream(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        respond(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void respond(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Adds a handler for a path of this box's web server. */
    public void handle(String path, HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** Has a part of this box (e.g. a listener of its own) closed when the box closes. */
    public void closeWith(Closeable part) {
        parts.add(part);
    }

    @Override
    public void close() {
        if (ssdp != null) {
            ssdp.close();
        }
        if (http != null) {
            http.stop(0);
        }
        for (Closeable part : parts) {
            try {
                part.close();
            } catch (IOException e) {
                // The box is gone either way.
            }
        }
    }
}
