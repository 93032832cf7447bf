/*
 * Stand-in for the maker's native DLNA engine (libdixim_dmp_helper_jni with its iconv and exif
 * libraries), which can't be had. ShadowDmpHelper hands DmpHelper's native calls to it. Test class
 * path only. It does the engine's work for the calls the project makes:
 * - Search: an SSDP M-SEARCH (ST ssdp:all) goes to each host:port in the system property
 *   standin.ssdp.targets (comma-separated; default the UPnP multicast group 239.255.255.250:1900),
 *   and answers are taken for standin.ssdp.mx seconds (default 1). For each new UDN the LOCATION
 *   description is fetched over HTTP; the device whose UDN it is joins through DmpHelper's
 *   allowJoinHandler and joinHandler. A joined device that answers no later search, or that is
 *   removed, leaves through leaveHandler. start() searches in the background, _ssdpSearch() searches
 *   and returns when done, refreshDevices() searches in the background.
 * - Device getters answer from the fetched description (root or embedded device of that UDN).
 * - MAC address: from the system ARP table (/proc/net/arp, a complete entry for the device's
 *   address), else from the system property standin.arp.<ip>; none gives 0.
 * - Chapter XML: the URL the request names is fetched over HTTP on a worker thread and handed back
 *   through DmpHelper's chapter callbacks.
 * - Renderer control (AVTransport, RenderingControl, AVTransport events): EngineRenderer.
 * Everything else (CDS requests, upload, DIDL parsing) answers "not issued" in ShadowDmpHelper /
 * ShadowDavDidlParser.
 */
package standin.engine;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class EngineStandIn {
    private static final String MULTICAST_GROUP = "239.255.255.250:1900";
    private static final int HTTP_TIMEOUT_MS = 5000;

    /** Joined devices by UDN, in join order. */
    private static final Map<String, FoundDevice> devices = new LinkedHashMap<>();
    private static ExecutorService searcher;

    private EngineStandIn() {
    }

    /** The devices joined and not left. */
    public static List<FoundDevice> foundDevices() {
        synchronized (devices) {
            return new ArrayList<>(devices.values());
        }
    }

    static synchronized int start() {
        if (searcher == null) {
            searcher = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "engine-standin-search");
                thread.setDaemon(true);
                return thread;
            });
        }
        searcher.execute(EngineStandIn::search);
        return 1;
    }

    /** 1 once a search has run, 0 when the engine is not started. */
    public static int searchNow() {
        Future<?> done;
        synchronized (EngineStandIn.class) {
            if (searcher == null) {
                return 0;
            }
            done = searcher.submit(EngineStandIn::search);
        }
        try {
            done.get();
            return 1;
        } catch (InterruptedException | ExecutionException e) {
            return 0;
        }
    }

    static synchronized void refresh() {
        if (searcher != null) {
            searcher.execute(EngineStandIn::search);
        }
    }

    static synchronized void stop() {
        if (searcher != null) {
            searcher.shutdownNow();
            searcher = null;
        }
    }

    static void free() {
        stop();
        EngineRenderer.free();
        synchronized (devices) {
            devices.clear();
        }
    }

    /** 1 when the device was joined; it leaves at once. */
    static int remove(String udn) {
        synchronized (devices) {
            if (udn == null || devices.remove(udn) == null) {
                return 0;
            }
        }
        ReflectionHelpers.callStaticMethod(DmpHelper.class, "leaveHandler", ClassParameter.from(String.class, udn));
        return 1;
    }

    private static void search() {
        Map<String, String> answers;
        try {
            answers = sendSearch();
        } catch (IOException e) {
            return;
        }
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            if (Thread.currentThread().isInterrupted() || device(answer.getKey()) != null) {
                continue;
            }
            FoundDevice device = describe(answer.getKey(), answer.getValue());
            if (device == null || Thread.currentThread().isInterrupted()) {
                continue;
            }
            ClassParameter<?>[] event = {ClassParameter.from(String.class, device.deviceType),
                    ClassParameter.from(String.class, device.udn), ClassParameter.from(String.class, device.location)};
            if (ReflectionHelpers.<Integer>callStaticMethod(DmpHelper.class, "allowJoinHandler", event) == 0) {
                continue;
            }
            synchronized (devices) {
                devices.put(device.udn, device);
            }
            ReflectionHelpers.callStaticMethod(DmpHelper.class, "joinHandler", event);
        }
        for (FoundDevice device : foundDevices()) {
            if (!Thread.currentThread().isInterrupted() && !answers.containsKey(device.udn)) {
                remove(device.udn);
            }
        }
    }

    /** UDN (from USN) to LOCATION of each answer. */
    private static Map<String, String> sendSearch() throws IOException {
        int mx = Integer.getInteger("standin.ssdp.mx", 1);
        Map<String, String> answers = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String target : System.getProperty("standin.ssdp.targets", MULTICAST_GROUP).split(",")) {
                mSearch(socket, target.trim(), mx, "ssdp:all");
            }
            long end = System.currentTimeMillis() + mx * 1000L;
            byte[] buffer = new byte[4096];
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                socket.setSoTimeout((int) left);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                String answer = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                String location = header(answer, "LOCATION");
                String usn = header(answer, "USN");
                if (answer.startsWith("HTTP/1.1 200") && location != null && usn != null) {
                    answers.put(usn.split("::")[0], location);
                }
            }
        }
        return answers;
    }

    /** Sends one M-SEARCH for searchTarget to host:port. */
    public static void mSearch(DatagramSocket socket, String hostPort, int mx, String searchTarget) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + hostPort + "\r\nMAN: \"ssdp:discover\"\r\nMX: " + mx
                + "\r\nST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(hostPort.substring(0, colon)),
                Integer.parseInt(hostPort.substring(colon + 1))));
    }

    private static String header(String message, String name) {
        Matcher matcher = Pattern.compile("(?im)^" + name + ":[ \\t]*(\\S+)").matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static FoundDevice describe(String udn, String location) {
        try {
            String xml = new String(fetch(location), StandardCharsets.UTF_8);
            Element device = deviceElement(xml, udn);
            if (device == null) {
                return null;
            }
            return new FoundDevice(udn, text(device, "deviceType"), text(device, "friendlyName"), location,
                    macAddress(new URL(location).getHost()), xml);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static final class HttpStatus extends IOException {
        final int code;

        HttpStatus(int code) {
            super("HTTP " + code);
            this.code = code;
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HTTP_TIMEOUT_MS);
        connection.setReadTimeout(HTTP_TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new HttpStatus(connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The device element (root or embedded) whose UDN is udn, or null. */
    private static Element deviceElement(String xml, String udn) {
        for (Element device : devices(xml)) {
            if (udn.equals(text(device, "UDN"))) {
                return device;
            }
        }
        return null;
    }

    /** The device elements (root and embedded) of a description; none when it can't be read. */
    public static List<Element> devices(String descriptionXml) {
        List<Element> devices = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            NodeList list = factory.newDocumentBuilder().parse(new InputSource(new StringReader(descriptionXml)))
                    .getElementsByTagNameNS("*", "device");
            for (int i = 0; i < list.getLength(); i++) {
                devices.add((Element) list.item(i));
            }
        } catch (Exception e) {
            // A description that can't be read lists no device.
        }
        return devices;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    private static Element child(Element parent, String name) {
        List<Element> children = children(parent, name);
        return children.isEmpty() ? null : children.get(0);
    }

    /** The trimmed text of the element's own child of that name, or null. */
    public static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }

    /** A URL of the description, made absolute against URLBase or else the location. */
    private static String resolve(FoundDevice device, Element element, String relative) {
        if (relative == null) {
            return null;
        }
        try {
            String base = text(element.getOwnerDocument().getDocumentElement(), "URLBase");
            return new URL(new URL(base == null || base.isEmpty() ? device.location : base), relative).toString();
        } catch (IOException e) {
            return null;
        }
    }

    static FoundDevice device(String udn) {
        synchronized (devices) {
            return udn == null ? null : devices.get(udn);
        }
    }

    private static Element deviceElement(String udn) {
        FoundDevice device = device(udn);
        return device == null ? null : deviceElement(device.descriptionXml, udn);
    }

    static String friendlyName(String udn) {
        FoundDevice device = device(udn);
        return device == null ? null : device.friendlyName;
    }

    static String location(String udn) {
        FoundDevice device = device(udn);
        return device == null ? null : device.location;
    }

    static String description(String udn) {
        FoundDevice device = device(udn);
        return device == null ? null : device.descriptionXml;
    }

    /** The ContentDirectory's control URL, else the first service's. */
    static String controlUrl(String udn) {
        Element device = deviceElement(udn);
        List<Element> services = children(child(device, "serviceList"), "service");
        for (Element service : services) {
            if (String.valueOf(text(service, "serviceType")).contains(":ContentDirectory:")) {
                return resolve(device(udn), device, text(service, "controlURL"));
            }
        }
        return services.isEmpty() ? null : resolve(device(udn), device, text(services.get(0), "controlURL"));
    }

    /**
     * The first service of the device whose serviceType has that kind (e.g. "AVTransport"): its
     * serviceType and its controlURL and eventSubURL made absolute; null if it has none.
     */
    static Map<String, String> service(String udn, String kind) {
        Element device = deviceElement(udn);
        for (Element service : children(child(device, "serviceList"), "service")) {
            String type = String.valueOf(text(service, "serviceType"));
            if (type.contains(":" + kind + ":")) {
                Map<String, String> found = new LinkedHashMap<>();
                found.put("serviceType", type);
                found.put("controlURL", resolve(device(udn), device, text(service, "controlURL")));
                found.put("eventSubURL", resolve(device(udn), device, text(service, "eventSubURL")));
                return found;
            }
        }
        return null;
    }

    /** The icon of that MIME type whose width is nearest reqWidth (depth does not choose). */
    static String iconUrl(String udn, String mimetype, int reqWidth) {
        Element device = deviceElement(udn);
        Element best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Element icon : children(child(device, "iconList"), "icon")) {
            if (mimetype != null && !mimetype.equalsIgnoreCase(text(icon, "mimetype"))) {
                continue;
            }
            long distance;
            try {
                distance = Math.abs((long) Integer.parseInt(text(icon, "width")) - reqWidth);
            } catch (NumberFormatException e) {
                distance = Integer.MAX_VALUE;
            }
            if (distance < bestDistance) {
                best = icon;
                bestDistance = distance;
            }
        }
        return best == null ? null : resolve(device(udn), device, text(best, "url"));
    }

    /** The device's text elements, name and value in turn (names without prefix); null if unknown. */
    static ArrayList<String> deviceInfo(String udn) {
        Element device = deviceElement(udn);
        if (device == null) {
            return null;
        }
        ArrayList<String> info = new ArrayList<>();
        for (Element element : children(device, null)) {
            if (children(element, null).isEmpty()) {
                info.add(element.getLocalName());
                info.add(element.getTextContent().trim());
            }
        }
        return info;
    }

    /** aa:bb:cc:dd:ee:ff for an address: the ARP table, else the setting standin.arp.<ip>. */
    static String macAddress(String host) {
        String ip;
        try {
            ip = InetAddress.getByName(host).getHostAddress();
        } catch (IOException e) {
            return null;
        }
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/net/arp"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 3 && fields[0].equals(ip) && !fields[2].equals("0x0")) {
                    return fields[3].toLowerCase(Locale.ROOT);
                }
            }
        } catch (IOException e) {
            // No ARP table here: only the setting can answer.
        }
        String setting = System.getProperty("standin.arp." + ip);
        return setting == null ? null : setting.toLowerCase(Locale.ROOT);
    }

    /** The 48-bit MAC of a joined device (by UDN) or of an address; 0 when unknown. */
    static long macAddressValue(String deviceIdOrAddress) {
        if (deviceIdOrAddress == null) {
            return 0;
        }
        FoundDevice device = device(deviceIdOrAddress);
        String mac;
        try {
            mac = macAddress(device != null ? new URL(device.location).getHost() : deviceIdOrAddress);
        } catch (IOException e) {
            return 0;
        }
        return mac == null ? 0 : Long.parseLong(mac.replaceAll("[:-]", ""), 16);
    }

    /** Fetches the chapter XML at url and answers through DmpHelper's callback of that name. */
    static void chapter(String callback, String deviceId, String url) {
        Thread thread = new Thread(() -> {
            String xml = null;
            String errorType = null;
            String errorMessage = null;
            try {
                xml = new String(fetch(url), StandardCharsets.UTF_8);
            } catch (HttpStatus e) {
                errorType = "HTTP";
                errorMessage = String.valueOf(e.code);
            } catch (IOException | RuntimeException e) {
                errorType = "SOCKET";
                errorMessage = String.valueOf(e.getMessage());
            }
            ReflectionHelpers.callStaticMethod(DmpHelper.class, callback, ClassParameter.from(String.class, deviceId),
                    ClassParameter.from(String.class, url), ClassParameter.from(String.class, errorType),
                    ClassParameter.from(String.class, errorMessage), ClassParameter.from(String.class, xml));
        }, "engine-standin-chapter");
        thread.setDaemon(true);
        thread.start();
    }
}
