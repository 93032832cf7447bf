/*
 * DTCP+ part of the NAS stand-in (standin.nas.NasStandIn); it replaces the local-registration
 * side of a NAS's firmware. The box's description lists an X_DtcpPlus service and an RSRegiSocket
 * address (standin/nas-description.xml); this class answers the service's SOAP 1.1 actions
 * (PrepareRegistration, RegisterDevice, UnregisterDevice, GetRegisteredDevices) at its control
 * URL, keeps the registered devices in memory and accepts TCP connections on the RSRegiSocket
 * port. A request that can't be met gets a UPnPError fault. Settings: dtcpplus.controlPath,
 * dtcpplus.regiSocketPort, dtcpplus.maxDevices.
 */
package standin.nas;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import standin.Soap;
import standin.Soap.UpnpError;

public class NasDtcpPlus {
    private static final String SERVICE_TYPE = "urn:schemas-dlpa-jp:service:X_DtcpPlus:1";
    private static final String REGISTRATION_NS = "urn:schemas-dlpa-jp:localregistration-1-0";

    private static class Device {
        final String name;
        final String idHash;

        Device(String name, String idHash) {
            this.name = name;
            this.idHash = idHash;
        }
    }

    private final int maxDevices;
    /** Registered devices by DeviceID, in registration order. */
    private final Map<String, Device> devices = new LinkedHashMap<>();
    /** Set by PrepareRegistration, taken by the next RegisterDevice. */
    private boolean prepared;

    private NasDtcpPlus(int maxDevices) {
        this.maxDevices = maxDevices;
    }

    public static void install(NasStandIn box) throws IOException {
        NasDtcpPlus service = new NasDtcpPlus(Integer.parseInt(box.get("dtcpplus.maxDevices")));
        box.handle(box.get("dtcpplus.controlPath"), exchange -> Soap.control(exchange, SERVICE_TYPE, service::perform));
        box.closeWith(listenRegiSocket(
                new InetSocketAddress(box.address(), Integer.parseInt(box.get("dtcpplus.regiSocketPort")))));
    }

    /** The sink's end of DTCP registration: each connection is accepted and closed. */
    private static ServerSocket listenRegiSocket(InetSocketAddress address) throws IOException {
        ServerSocket server = new ServerSocket();
        server.bind(address);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket connection = server.accept()) {
                    connection.shutdownOutput();
                } catch (SocketException closed) {
                    return;
                } catch (IOException e) {
                    // The peer went away; take the next one.
                }
            }
        }, "nas-standin-regisocket-" + address);
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    /** Runs one action; returns its out arguments as XML. */
    private synchronized String perform(Element action) throws UpnpError {
        switch (action.getLocalName()) {
            case "PrepareRegistration":
                prepared = true;
                return "";
            case "RegisterDevice": {
                String id = argument(action, "DeviceID");
                Device device = new Device(argument(action, "DeviceName"), argument(action, "DTLADeviceIDHash"));
                if (!prepared) {
                    throw new UpnpError(501, "Action Failed: registration not prepared");
                }
                prepared = false;
                if (!devices.containsKey(id) && devices.size() >= maxDevices) {
                    throw new UpnpError(803, "Registration rejected: " + maxDevices + " devices registered");
                }
                devices.put(id, device);
                return "";
            }
            case "UnregisterDevice": {
                String id = argument(action, "DeviceID");
                argument(action, "DTLADeviceIDHash");
                if (devices.remove(id) == null) {
                    throw new UpnpError(801, "Device not registered");
                }
                return "";
            }
            case "GetRegisteredDevices": {
                StringBuilder list = new StringBuilder("<Devices xmlns=\"" + REGISTRATION_NS + "\">");
                for (Map.Entry<String, Device> entry : devices.entrySet()) {
                    list.append("<Device><ID>").append(Soap.escape(entry.getKey()))
                            .append("</ID><Name>").append(Soap.escape(entry.getValue().name))
                            .append("</Name><DTLADeviceIDHash>").append(Soap.escape(entry.getValue().idHash))
                            .append("</DTLADeviceIDHash></Device>");
                }
                list.append("</Devices>");
                return "<Devices>" + Soap.escape(list.toString()) + "</Devices>";
            }
            default:
                throw new UpnpError(401, "Invalid Action");
        }
    }

    /** The text of the action's argument of that name; 402 when it is missing or empty. */
    private static String argument(Element action, String name) throws UpnpError {
        String value = Soap.argument(action, name);
        if (value.isEmpty()) {
            throw new UpnpError(402, "Invalid Args: " + name);
        }
        return value;
    }
}
