/*
 * Renderer-control part of the engine stand-in (EngineStandIn): it does what the maker's native DLNA
 * engine does for a digital media renderer (DMR). ShadowDmpHelper hands DmpHelper's native calls to
 * it. Test class path only.
 * - _setDmr takes a joined device whose description has an AVTransport service; getDmr and unsetDmr
 *   read and drop it.
 * - Each AVTransport / RenderingControl request returns a fresh request id at once (0 when no DMR is
 *   set or it lacks the service) and sends its SOAP action to the control URL of the DMR's fetched
 *   description on a worker thread, one at a time. The answer goes to DmpHelper's player*
 *   ResponseHandler with the engine's error code: 0 none, 1 socket, 2 SOAP fault (5 for UPnP error 401,
 *   invalid action), 3 HTTP status, 4 canceled, 6 any other answer. An answer waits until DmpHelper has
 *   filed the request's listener under its id, as a network round trip makes it do on a device.
 * - _setMedia sends its String as the CurrentURI (AvTransportController hands the item's URL there);
 *   its int is not sent, since SetAVTransportURI has no argument for it.
 * - AVTransport events: _subscribeAvtEvent subscribes (GENA) at the DMR's AVTransport eventSubURL with
 *   a callback on this engine's event server (on the address this machine reaches the DMR from); the
 *   TransportState of each NOTIFY's LastChange goes to avtEventHandler. unsubscribeAvtEvent sends
 *   UNSUBSCRIBE; removeAvtEventSubscribed forgets the subscription without a message.
 */
package standin.engine;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Soap;

final class EngineRenderer {
    private static final String AV_TRANSPORT = "AVTransport";
    private static final String RENDERING_CONTROL = "RenderingControl";
    /** DmpHelper's maps of listeners by request id. */
    private static final String TRANSPORT_CALLBACKS = "transportCallbacks";
    private static final String VOLUME_MUTE_CALLBACKS = "volumeMuteCallbacks";
    private static final String MASTER = "<Channel>Master</Channel>";

    private static final int ERROR_NONE = 0;
    private static final int ERROR_SOCKET = 1;
    private static final int ERROR_SOAP = 2;
    private static final int ERROR_HTTP = 3;
    private static final int ERROR_CANCELED = 4;
    private static final int ERROR_INVALID_ACTION = 5;
    private static final int ERROR_OTHER = 6;

    private static final Duration TIMEOUT = Duration.ofSeconds(5);
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT).build();
    private static final AtomicInteger lastRequestId = new AtomicInteger();

    private static String dmr;
    private static ExecutorService worker;
    private static HttpServer eventServer;
    /** The SID of the AVTransport subscription and the eventSubURL it was made at. */
    private static String subscriptionId;
    private static String subscriptionUrl;

    /** An action's answer: its out arguments, or the engine's error code. */
    private static final class Answer {
        final int error;
        final Map<String, String> out;

        Answer(int error, Map<String, String> out) {
            this.error = error;
            this.out = out;
        }

        String get(String name) {
            return out.get(name);
        }

        int number(String name) {
            try {
                return Integer.parseInt(String.valueOf(out.get(name)).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private interface Reply {
        void send(int requestId, Answer answer);
    }

    private EngineRenderer() {
    }

    static synchronized int setDmr(String udn) {
        if (udn == null || EngineStandIn.service(udn, AV_TRANSPORT) == null) {
            return 0;
        }
        dmr = udn;
        return 1;
    }

    static synchronized String dmr() {
        return dmr;
    }

    static synchronized int unsetDmr() {
        if (dmr == null) {
            return 0;
        }
        dmr = null;
        return 1;
    }

    static void free() {
        ExecutorService requests;
        HttpServer events;
        synchronized (EngineRenderer.class) {
            dmr = null;
            subscriptionId = null;
            subscriptionUrl = null;
            requests = worker;
            worker = null;
            events = eventServer;
            eventServer = null;
        }
        if (requests != null) {
            requests.shutdownNow();
        }
        if (events != null) {
            events.stop(0);
        }
    }

    static int play() {
        return request(AV_TRANSPORT, "Play", "<Speed>1</Speed>", TRANSPORT_CALLBACKS, EngineRenderer::playbackAction);
    }

    static int pause() {
        return request(AV_TRANSPORT, "Pause", "", TRANSPORT_CALLBACKS, EngineRenderer::playbackAction);
    }

    static int stop() {
        return request(AV_TRANSPORT, "Stop", "", TRANSPORT_CALLBACKS, EngineRenderer::playbackAction);
    }

    static int seek(boolean isAbsTimeSeek, String seekPos) {
        return request(AV_TRANSPORT, "Seek", "<Unit>" + (isAbsTimeSeek ? "ABS_TIME" : "REL_TIME") + "</Unit><Target>"
                + Soap.escape(String.valueOf(seekPos)) + "</Target>", TRANSPORT_CALLBACKS, EngineRenderer::playbackAction);
    }

    static int setMedia(String uri) {
        return request(AV_TRANSPORT, "SetAVTransportURI", "<CurrentURI>" + Soap.escape(String.valueOf(uri))
                + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>", TRANSPORT_CALLBACKS,
                (id, answer) -> call("playerSetMediaResponseHandler", number(id), number(answer.error)));
    }

    static int transportInfo() {
        return request(AV_TRANSPORT, "GetTransportInfo", "", TRANSPORT_CALLBACKS,
                (id, answer) -> call("playerGetTransportInfoResponseHandler", number(id), number(answer.error),
                        string(answer.get("CurrentTransportState")), string(answer.get("CurrentTransportStatus")),
                        string(answer.get("CurrentSpeed"))));
    }

    /** The Actions list as DmpHelper's DMR_ACTION_FLAG_ bits. */
    static int currentTransportActions() {
        return request(AV_TRANSPORT, "GetCurrentTransportActions", "", TRANSPORT_CALLBACKS, (id, answer) -> {
            int flags = DmpHelper.DMR_ACTION_FLAG_NONE;
            for (String action : String.valueOf(answer.get("Actions")).split(",")) {
                switch (action.trim().toUpperCase(java.util.Locale.ROOT)) {
                    case "PLAY":
                        flags |= DmpHelper.DMR_ACTION_FLAG_PLAY;
                        break;
                    case "PAUSE":
                        flags |= DmpHelper.DMR_ACTION_FLAG_PAUSE;
                        break;
                    case "STOP":
                        flags |= DmpHelper.DMR_ACTION_FLAG_STOP;
                        break;
                    case "SEEK":
                        flags |= DmpHelper.DMR_ACTION_FLAG_SEEK;
                        break;
                    default:
                        break;
                }
            }
            call("playerGetCurrentTransportActionsResponseHandler", number(id), number(answer.error), number(flags));
        });
    }

    /**
     * Handed on in the order of DmpHelper's parameter names: track, duration, URI, relative time,
     * the metadata's MIME type (from its res protocolInfo), the metadata, AbsCount, and the relative
     * time as a percentage of the duration (0 when the duration is unknown).
     */
    static int positionInfo() {
        return request(AV_TRANSPORT, "GetPositionInfo", "", TRANSPORT_CALLBACKS, (id, answer) -> {
            String metadata = answer.get("TrackMetaData");
            Matcher protocolInfo = Pattern.compile("protocolInfo=\"[^:\"]*:[^:\"]*:([^:\"]*):").matcher(String.valueOf(metadata));
            long duration = seconds(answer.get("TrackDuration"));
            call("playerGetPositionInfoResponseHandler", number(id), number(answer.error), number(answer.number("Track")),
                    string(answer.get("TrackDuration")), string(answer.get("TrackURI")), string(answer.get("RelTime")),
                    string(protocolInfo.find() ? protocolInfo.group(1) : null), string(metadata),
                    number(answer.number("AbsCount")),
                    number(duration > 0 ? (int) (seconds(answer.get("RelTime")) * 100 / duration) : 0));
        });
    }

    static int getVolume() {
        return request(RENDERING_CONTROL, "GetVolume", MASTER, VOLUME_MUTE_CALLBACKS,
                (id, answer) -> call("playerGetVolumeResponseHandler", number(id), number(answer.error),
                        number(answer.number("CurrentVolume"))));
    }

    static int setVolume(int volume) {
        return request(RENDERING_CONTROL, "SetVolume", MASTER + "<DesiredVolume>" + volume + "</DesiredVolume>",
                VOLUME_MUTE_CALLBACKS,
                (id, answer) -> call("playerSetVolumeResponseHandler", number(id), number(answer.error)));
    }

    static int getMute() {
        return request(RENDERING_CONTROL, "GetMute", MASTER, VOLUME_MUTE_CALLBACKS, (id, answer) -> {
            String mute = String.valueOf(answer.get("CurrentMute")).trim();
            call("playerGetMuteResponseHandler", number(id), number(answer.error),
                    ClassParameter.from(boolean.class, mute.equals("1") || mute.equalsIgnoreCase("true")));
        });
    }

    static int setMute(boolean mute) {
        return request(RENDERING_CONTROL, "SetMute", MASTER + "<DesiredMute>" + (mute ? 1 : 0) + "</DesiredMute>",
                VOLUME_MUTE_CALLBACKS,
                (id, answer) -> call("playerSetMuteResponseHandler", number(id), number(answer.error)));
    }

    private static void playbackAction(int requestId, Answer answer) {
        call("playerPlaybackActionResponseHandler", number(requestId), number(answer.error));
    }

    private static int request(String kind, String action, String arguments, String callbacks, Reply reply) {
        Map<String, String> service;
        ExecutorService requests;
        synchronized (EngineRenderer.class) {
            service = dmr == null ? null : EngineStandIn.service(dmr, kind);
            if (service == null || service.get("controlURL") == null) {
                return 0;
            }
            if (worker == null) {
                worker = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "engine-standin-renderer");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            requests = worker;
        }
        int requestId = lastRequestId.incrementAndGet();
        requests.execute(() -> {
            awaitFiled(callbacks, requestId);
            reply.send(requestId, invoke(service, action, "<InstanceID>0</InstanceID>" + arguments));
        });
        return requestId;
    }

    private static void awaitFiled(String callbacks, int requestId) {
        Map<?, ?> filed = ReflectionHelpers.getStaticField(DmpHelper.class, callbacks);
        for (long end = System.currentTimeMillis() + 2000; !filed.containsKey(requestId)
                && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static Answer invoke(Map<String, String> service, String action, String arguments) {
        String type = service.get("serviceType");
        String body = Soap.envelope("<u:" + action + " xmlns:u=\"" + type + "\">" + arguments + "</u:" + action + ">");
        HttpResponse<byte[]> response;
        try {
            response = client.send(HttpRequest.newBuilder(URI.create(service.get("controlURL"))).timeout(TIMEOUT)
                    .header("Content-Type", "text/xml; charset=\"utf-8\"")
                    .header("SOAPACTION", "\"" + type + "#" + action + "\"")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            return new Answer(ERROR_SOCKET, new HashMap<>());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new Answer(ERROR_CANCELED, new HashMap<>());
        }
        Element reply;
        try {
            reply = Soap.bodyElement(response.body());
        } catch (Exception e) {
            return new Answer(response.statusCode() == 200 ? ERROR_OTHER : ERROR_HTTP, new HashMap<>());
        }
        if (reply.getLocalName().equals("Fault")) {
            NodeList code = reply.getElementsByTagNameNS("*", "errorCode");
            boolean invalidAction = code.getLength() > 0 && code.item(0).getTextContent().trim().equals("401");
            return new Answer(invalidAction ? ERROR_INVALID_ACTION : ERROR_SOAP, new HashMap<>());
        }
        if (response.statusCode() != 200) {
            return new Answer(ERROR_HTTP, new HashMap<>());
        }
        if (!reply.getLocalName().equals(action + "Response")) {
            return new Answer(ERROR_OTHER, new HashMap<>());
        }
        Map<String, String> out = new HashMap<>();
        for (Node child = reply.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                out.put(child.getLocalName(), child.getTextContent());
            }
        }
        return new Answer(ERROR_NONE, out);
    }

    /** 1 when the renderer took the subscription; an earlier one is ended first. */
    static synchronized int subscribe() {
        Map<String, String> service = dmr == null ? null : EngineStandIn.service(dmr, AV_TRANSPORT);
        if (service == null || service.get("eventSubURL") == null) {
            return 0;
        }
        unsubscribe();
        try {
            URI url = URI.create(service.get("eventSubURL"));
            HttpResponse<Void> response = client.send(HttpRequest.newBuilder(url).timeout(TIMEOUT)
                    .header("CALLBACK", "<" + callbackUrl(url) + ">").header("NT", "upnp:event")
                    .header("TIMEOUT", "Second-1800").method("SUBSCRIBE", HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
            String sid = response.headers().firstValue("SID").orElse(null);
            if (response.statusCode() != 200 || sid == null) {
                return 0;
            }
            subscriptionId = sid;
            subscriptionUrl = url.toString();
            return 1;
        } catch (IOException e) {
            return 0;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    static synchronized void unsubscribe() {
        if (subscriptionId == null) {
            return;
        }
        try {
            client.send(HttpRequest.newBuilder(URI.create(subscriptionUrl)).timeout(TIMEOUT).header("SID", subscriptionId)
                    .method("UNSUBSCRIBE", HttpRequest.BodyPublishers.noBody()).build(),
                    HttpResponse.BodyHandlers.discarding());
        } catch (IOException e) {
            // A renderer that is gone has dropped the subscription too.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        forget();
    }

    static synchronized void forget() {
        subscriptionId = null;
        subscriptionUrl = null;
    }

    /** The event server's URL as seen from the renderer: on the local address that reaches it. */
    private static String callbackUrl(URI renderer) throws IOException {
        if (eventServer == null) {
            eventServer = HttpServer.create(new InetSocketAddress(0), 0);
            eventServer.createContext("/avt", EngineRenderer::receiveEvent);
            eventServer.start();
        }
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(renderer.getHost()), renderer.getPort() < 0 ? 80 : renderer.getPort());
            return "http://" + probe.getLocalAddress().getHostAddress() + ":" + eventServer.getAddress().getPort() + "/avt";
        }
    }

    private static void receiveEvent(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String sid = exchange.getRequestHeaders().getFirst("SID");
        boolean ours;
        synchronized (EngineRenderer.class) {
            ours = exchange.getRequestMethod().equals("NOTIFY") && sid != null && sid.equals(subscriptionId);
        }
        exchange.sendResponseHeaders(ours ? 200 : 412, -1);
        exchange.close();
        String state = ours ? transportState(body) : null;
        if (state != null) {
            ReflectionHelpers.callStaticMethod(DmpHelper.class, "avtEventHandler", ClassParameter.from(String.class, state));
        }
    }

    /** The TransportState val in a NOTIFY's LastChange, or null. */
    private static String transportState(byte[] propertySet) {
        try {
            NodeList lastChange = Soap.parse(propertySet).getElementsByTagNameNS("*", "LastChange");
            for (int i = 0; i < lastChange.getLength(); i++) {
                NodeList state = Soap.parse(lastChange.item(i).getTextContent().getBytes(StandardCharsets.UTF_8))
                        .getElementsByTagNameNS("*", "TransportState");
                if (state.getLength() > 0) {
                    return ((Element) state.item(0)).getAttribute("val");
                }
            }
        } catch (Exception e) {
            // Not an event this engine reads.
        }
        return null;
    }

    /** Seconds of an H+:MM:SS[.F] time; 0 when it is none. */
    private static long seconds(String time) {
        Matcher matcher = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})").matcher(String.valueOf(time));
        return matcher.lookingAt() ? Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                + Long.parseLong(matcher.group(3)) : 0;
    }

    private static void call(String handler, ClassParameter<?>... parameters) {
        ReflectionHelpers.callStaticMethod(DmpHelper.class, handler, parameters);
    }

    private static ClassParameter<Integer> number(int value) {
        return ClassParameter.from(int.class, value);
    }

    private static ClassParameter<String> string(String value) {
        return ClassParameter.from(String.class, value);
    }
}
