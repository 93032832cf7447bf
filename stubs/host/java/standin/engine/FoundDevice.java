/*
 * A device that the engine stand-in (EngineStandIn) has joined: what its SSDP answer and its UPnP
 * description gave. It stands in for a row of the native engine's device table. Test class path
 * only.
 */
package standin.engine;

public final class FoundDevice {
    public final String udn;
    public final String deviceType;
    public final String friendlyName;
    /** The description URL from the SSDP answer's LOCATION header. */
    public final String location;
    /** aa:bb:cc:dd:ee:ff, or null when neither the ARP table nor a setting knows the address. */
    public final String macAddress;
    /** The description as fetched from location. */
    public final String descriptionXml;

    FoundDevice(String udn, String deviceType, String friendlyName, String location, String macAddress,
            String descriptionXml) {
        this.udn = udn;
        this.deviceType = deviceType;
        this.friendlyName = friendlyName;
        this.location = location;
        this.macAddress = macAddress;
        this.descriptionXml = descriptionXml;
    }
}
