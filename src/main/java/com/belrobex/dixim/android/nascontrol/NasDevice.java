package com.belrobex.dixim.android.nascontrol;

import com.belrobex.dixim.android.util.DeviceDatabaseQuery;

import java.net.InetAddress;

/**
 * Represents a NAS device with locally discovered network data and session data.
 */
public class NasDevice extends ListItem {

    // Device session is idle.
    public static final int STATE_IDLE = 0;
    // Device session is active.
    public static final int STATE_ACTIVE = 1;
    // Device session has been completed.
    public static final int STATE_DONE = 2;

    /**
     * Stores registration data for a registered NAS device.
     */
    public class SessionInfo {
        // Registered device name.
        public String name;
        // Registered device ID.
        public String id;
        // Device session state.
        public int state;
        // Device registration level.
        public DeviceDatabaseQuery.RegistrationStatus level;
    }

    /**
     * Stores discovered network location data for a NAS device.
     */
    public class NetworkInfo {
        // Discovered device name.
        public String name;
        // Discovered device address.
        public InetAddress address;
        // Discovered service port.
        public int port;
        // Remote icon URL.
        public String iconUrl;
    }

    // Registered device session information.
    private SessionInfo session = null;
    // Discovered device network information.
    private NetworkInfo network = null;
    // Unique device identifier reported by the device.
    public String udn;
    // Device session state.
    public int state;
    // True when the device reported new notices.
    public boolean hasNotice;

    /**
     * Creates a registered device entry from session data.
     */
    public NasDevice(String name, String udn, String id) {
        // A registered entry starts DONE with its UDN but has no network data. Host and address
        // are null and the port is 0.
        this.udn = udn;
        state = STATE_DONE;
        hasNotice = false;
        session = new SessionInfo();
        session.name = name;
        session.id = id;
    }

    /**
     * Creates a discovered device entry from network data.
     */
    public NasDevice(String name, InetAddress address, int port) {
        this.udn = null;
        state = STATE_IDLE;
        hasNotice = false;
        network = new NetworkInfo();
        network.name = name;
        network.address = address;
        network.port = port;
        network.iconUrl = "http://" + formatAddress(address) + "/icon-l.png";
    }

    /**
     * Formats an Android address object as a host string without address-prefix slashes.
     */
    private String formatAddress(InetAddress address) {
        String str = address.getHostAddress();
        return (str != null && !str.isEmpty()) ? str.replaceAll("/", "") : str;
    }

    /**
     * Returns true when both devices have the same UDN.
     */
    public boolean sameUdn(NasDevice obj) {
        if (obj == null)
            return false;
        // Two null UDNs do not count as the same device.
        return (getUdn() != null && obj.getUdn() != null && getUdn().equals(obj.getUdn()));
    }

    /**
     * Returns true when both devices point to the same endpoint or UDN.
     */
    public boolean isSameDevice(NasDevice other) {
        // The UDN is checked first; a matching address alone is enough even when the UDNs differ.
        if (other == null) return false;
        if (sameUdn(other)) return true;
        if (sameAddress(other)) return true;
        return false;
    }

    /**
     * Returns true when both devices have the same IP address.
     */
    public boolean sameAddress(NasDevice obj) {
        if (obj == null)
            return false;
        // InetAddress.equals compares the raw address, not the host name.
        return (getAddress() != null && obj.getAddress() != null && getAddress().equals(obj.getAddress()));
    }

    /**
     * Returns true when the device reported new notices.
     */
    public boolean hasNoticeNews() {
        return hasNotice;
    }

    /**
     * Returns true when session data is present on the device entry.
     */
    public boolean hasSession() {
        return session != null;
    }

    /**
     * Clears session data from the device entry.
     */
    public void clearSession() {
        // The UDN and state are kept.
        session = null;
    }

    /**
     * Clears network data, notice state and icon.
     */
    public void reset() {
        // Session, UDN and state are kept, so getTitle falls back to the session name.
        network = null;
        hasNotice = false;
        setIcon(null);
    }

    /**
     * Updates the local session state when session data is present.
     */
    public void setSessionState(int state) {
        // Without a session this does nothing and does not touch the state field.
        if (session != null)
            session.state = state;
    }

    /**
     * Attaches session and UDN data to a discovered device entry.
     */
    public void attachSession(SessionInfo sessionInfo, String udn) {
        this.session = sessionInfo;
        this.udn = udn;
        // Attaching always marks the fetch state DONE.
        this.state = STATE_DONE;
    }

    /**
     * Updates the device UDN.
     */
    public void setUdn(String udn) {
        this.udn = udn;
    }

    /**
     * Updates the new notice flag.
     */
    public void setNoticeNews(boolean hasNotice) {
        this.hasNotice = hasNotice;
    }

    /**
     * Updates the local registration level when session data is present.
     */
    public void setSessionLevel(DeviceDatabaseQuery.RegistrationStatus sessionLevel) {
        if (session != null)
            session.level = sessionLevel;
    }

    /**
     * Updates the device state.
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Updates the discovered device network data.
     */
    public void setNetwork(NetworkInfo networkInfo) {
        this.network = networkInfo;
    }

    @Override
    public boolean isClickable() {return false;}

    /**
     * Returns the device icon resource.
     */
    @Override
    public int getViewType() {
        return AppResources.DrawableIds.deviceIcon;
    }
    /**
     * Returns the icon image kind for device list rows.
     */
    @Override
    public ImageKind getImageKind() { return ImageKind.ICON; }
    /**
     * Returns the icon URL as the row summary.
     */
    @Override
    public String getSummary() { return (network != null)? network.iconUrl : null; }
    /**
     * Returns no explicit layout id.
     */
    @Override
    public int getLayoutId() {
        return 0;
    }

    /**
     * Returns the device name from network data when available.
     */
    @Override
    public String getTitle() {
        // The network name wins over the session name; the result is null when neither is present.
        return (network != null)? network.name : ((session != null)? session.name : null) ;
    }

    /**
     * Returns the local session state.
     */
    public int getSessionState() {
        // Reports IDLE when there is no session.
        return (session != null)? session.state : STATE_IDLE;
    }

    /**
     * Returns the registered session information.
     */
    public SessionInfo getSession() {
        return session;
    }

    /**
     * Returns the device UDN.
     */
    public String getUdn() { return udn ; }
    /**
     * Returns the discovered host name.
     */
    public String getHost() {
        // The URL host used by NasInfoFetcher; null when no address is known.
        return (network != null && network.address != null)? formatAddress(network.address) : null;
    }

    /**
     * Returns the discovered network address.
     */
    public InetAddress getAddress() {
        return (network != null)? network.address : null;
    }

    /**
     * Returns the registered session ID.
     */
    public String getSessionId() {
        return (session != null)? session.id : null;
    }

    /**
     * Returns the discovered service port.
     */
    public int getPort() {
        return (network != null)? network.port : 0;
    }
    /**
     * Returns the registered session level.
     */
    public DeviceDatabaseQuery.RegistrationStatus getSessionLevel() {
        return (session != null)? session.level : null;
    }

    public int getState() {
        return state;
    }

    public NetworkInfo getNetwork() {
        return network;
    }
}
