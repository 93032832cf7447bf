/*
 * Decides whether an item served through a VDMS-capable device may be played remotely, by tracing
 * the item's ID back to the UDN of the device that holds the original. parseVdmsObjectId uses
 * splitEscaped to split the item's reference or object ID into the UDN and a second field.
 * checkRemoteItem then finds that UDN in the remote device list, checks its capability strings
 * with hasDtcpPlus, and confirms the UDN is registered in the device database.
 * isRemotePlaybackAllowed turns the resulting code into a yes or no. The other helpers reuse the
 * same parsing for device lookup, tuner detection and white-list matching.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.RemoteException;

import com.belrobex.dixim.android.dmp.DmpDevice;
import com.belrobex.dixim.android.remoteaccess.DeviceIdentity;
import com.belrobex.dixim.android.remoteaccess.IRemoteAccessService;

import java.util.ArrayList;
import java.util.List;

public class VdmsHelper {
    public static final int NO_ERROR = 0;
    public static final int ERROR_NOT_VDMS = 1;
    public static final int ERROR_NOT_REMOTE = 2;
    public static final int ERROR_NOT_FOUND = 3;
    public static final int ERROR_UNSUPPORTED_DTCPPLUS = 4;
    public static final int ERROR_DTCPPLUS_VERSION_1 = 5;
    public static final int ERROR_UNREGISTERED_DEVICE = 6;

    /**
     * These share the values 1 to 3 with ERROR_NOT_VDMS, ERROR_NOT_REMOTE and ERROR_NOT_FOUND, so
     * either name matches the same return value.
     */
    public static final int NOT_VDMS_ITEM = 1;
    public static final int NOT_REMOTE_ITEM = 2;
    public static final int NOT_FOUND_ORIGINAL_UDN = 3;

    public static boolean isRemotePlaybackAllowed(int checkType, 
            Context context, DmpDevice device,
            List<RemoteDeviceList.RemoteDevice> deviceList, MediaItem item) {
        int result = checkRemoteItem(checkType, context, device, deviceList, item);
        // Playback is blocked only by a missing original UDN, no DTCP+ support, DTCP+ advertised
        // only by the DiXiM capability, or an unregistered device. NO_ERROR and the non-VDMS and
        // non-compatible codes allow it.
        if ( result == NOT_FOUND_ORIGINAL_UDN ||
             result == ERROR_UNSUPPORTED_DTCPPLUS ||
             result == ERROR_DTCPPLUS_VERSION_1 ||
             result == ERROR_UNREGISTERED_DEVICE) {
            return false;
        }
        return true;
    }

    public static int checkRemoteItem(int checkType,
            Context context, DmpDevice device,
            List<RemoteDeviceList.RemoteDevice> deviceList, MediaItem item) {
        // Checks run in this order and the first failure is returned. Items that are not video,
        // and video that is not DTCP-1 protected, go straight to NO_ERROR without any lookup.
        if (! device.hasVdms() ) {
        	DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem VDMSREMOTEPLAYBACK_NOTVDMS");
            return NOT_VDMS_ITEM;
        } else if (! device.isCompatible() ) {
            DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem VDMS_REMOTE_ITEM_NOT_REMOTE");
            return NOT_REMOTE_ITEM;
        } else if (! item.isVideoItem() ) {
            DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem not video item VDMSREMOTEPLAYBACK_NOERROR");
        } else if (! item.isDtcp1Protected() ) {
            DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem non secure video item VDMSREMOTEPLAYBACK_NOERROR");
        } else {
            String[] odidList = VdmsHelper.parseVdmsObjectId(item);
            if ( (odidList==null) || (odidList.length != 2) ) {
                DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem parseVdmsObjectId fail VDMSREMOTEPLAYBACK_NOTFOUND_ORIGINALUDN");
                return NOT_FOUND_ORIGINAL_UDN;
            }
            String originalUdn = odidList[0];
            DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem parseVdmsObjectId udn=" + originalUdn );
            // playback check dtcpplus
            if (deviceList != null) {
                RemoteDeviceList.RemoteDevice originalDevice = null;
                for ( RemoteDeviceList.RemoteDevice rd : deviceList ) {
                    if ( originalUdn.equalsIgnoreCase(rd.udn) ) {
                        originalDevice = rd;
                        break;
                    }
                }
                if (originalDevice == null) {
                    return NOT_FOUND_ORIGINAL_UDN;
                }
                // The DLPA capability is tried first. If only the DiXiM capability advertises
                // DTCP+ the result is ERROR_DTCPPLUS_VERSION_1, and if neither does it is
                // ERROR_UNSUPPORTED_DTCPPLUS.
                if (! hasDtcpPlus(originalDevice.dlpaCapability) ) {
                    if (! hasDtcpPlus(originalDevice.diximCapability)) {
                        DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem getDlpaDtcpPlusVersion and getDiximDtcpPlusVersion is null VDMSREMOTEPLAYBACK_UNSUPPORTED_DTCPPLUS");
                        return ERROR_UNSUPPORTED_DTCPPLUS;
                    }
                    DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem getDiximDtcpPlusVersion version=1 VDMSREMOTEPLAYBACK_DLPADTCPPLUS_VERSION_1");
                    return ERROR_DTCPPLUS_VERSION_1;
                }
            }
            ContentResolver resolver = context.getContentResolver();
            // Registration is looked up by the original UDN parsed from the item, not by the
            // device that was passed in.
            if (! DeviceDatabaseQuery.hasRecord(resolver, originalUdn)) {
                DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem no registered udn=" + originalUdn + " VDMSREMOTEPLAYBACK_UNREGISTERED_DEVICE");
                return ERROR_UNREGISTERED_DEVICE;
            }
            DeveloperOptions.logDebug("VdmsHelper", "checkVdmsRemoteItem isRegistered exist udn=" + originalUdn);
        }
        return NO_ERROR;
    }

    /**
     * Uses the same case-insensitive UDN match as checkRemoteItem, and the first hit wins. Returns
     * null when either input is null, when the ID does not split into two fields, or when no
     * device matches.
     */
    public static RemoteDeviceList.RemoteDevice findRemoteDevice(
            List<RemoteDeviceList.RemoteDevice> remoteDeviceList, MediaItem selectedItem) {
        if ((remoteDeviceList != null) && (selectedItem != null)) {
            String[] originalList = parseVdmsObjectId(selectedItem);
            if ((originalList != null) && (originalList.length == 2)) {
                String originalUdn = originalList[0];
                for (RemoteDeviceList.RemoteDevice rd : remoteDeviceList) {
                    if (originalUdn.equalsIgnoreCase(rd.udn)) {
                        return rd;
                    }
                }
            }
        }
        return null;
    }
    
    public static String[] parseVdmsObjectId(MediaItem item) {
        if (item == null) {
            return null;
        }
        String[] remoteItem = null;
        // The reference ID is preferred. The object ID is used only when the reference ID is null
        // or does not split into exactly two fields.
        if (item.getRefId() != null) {
            remoteItem = splitEscaped(item.getRefId());
        	if ( (remoteItem!=null) && (remoteItem.length == 2) ) {
        	    return remoteItem;
        	}
        }
        if (item.getObjectId() != null) {
            remoteItem = splitEscaped(item.getObjectId());
        	if ( (remoteItem!=null) && (remoteItem.length == 2) ) {
        	    return remoteItem;
        	}
        	return null;
        }
        // Reached only when the object ID is null. The reference-ID split, if any, is returned as
        // it is, even when it is not two fields, so callers check the length themselves.
        return remoteItem;
    }

    public static boolean hasDtcpPlus(String versions) {
        return hasFeature(versions, "dtcp-plus:");
    }
    
    public static boolean hasTuner(String versions) {
        return hasFeature(versions, "has-tuner:");
    }
    
    /**
     * Scans a comma-separated capability string for an entry that starts with the feature name and
     * whose rest is a number of at least 1. For dtcp-plus:1.0,has-tuner:0, hasDtcpPlus is true and
     * hasTuner is false.
     */
    public static boolean hasFeature(String versions, String featureName) {
        if ( (versions == null) || (featureName == null) ) {
            return false;
        }
        String featureTarget = featureName;
        // A name that does not end in a colon gets a semicolon appended, so foo is matched as
        // foo;.
        if (featureTarget.lastIndexOf(":") != featureTarget.length()-1) {
            featureTarget += ";";
        }
        try {
            // Entries are not trimmed before the prefix test, so a space after a comma hides that
            // entry; only the value after the prefix is trimmed.
            String[] versionList = versions.split(",");
            for (String ver : versionList) {
                if ( ver.startsWith(featureTarget)) {
                    String sub = ver.substring(featureTarget.length());
                    // NumberFormatException
                    double version = Double.valueOf(sub.trim()).doubleValue();
                    // Values below 1, such as 0.5, are skipped and the scan goes on. A non-numeric
                    // value jumps to the catch, so the result is false even if a later entry would
                    // match.
                    if (version >= 1) {
                        return true;
                    }
                }
            }
        }catch(NumberFormatException e ){
            // failure
        }
        return false;
    }

    public static boolean isInWhiteList(IRemoteAccessService rms, RemoteDeviceList.RemoteDevice rd) {
        if ( (rms == null) || (rd == null) ) {
            return false;
        }
        // The identity is built from manufacturer, model name and model number. The empty list is
        // replaced by whatever the service returns.
        DeviceIdentity remoteIdentity = new DeviceIdentity(rd.manufacturer, rd.modelName, rd.modelNumber);
        List<DeviceIdentity> whiteList = new ArrayList<DeviceIdentity>();
        try {
            // A RemoteException from the service gives false, just as a null or empty list does.
            whiteList = rms.getWhiteList();
        }
        catch (RemoteException e) {
            // failure
            return false;
        }
        if ((whiteList != null) && (whiteList.size() > 0)) {
            for(DeviceIdentity wd : whiteList) {
                if (wd.matchesDevice(remoteIdentity)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    // Splits on commas; a backslash makes the following character literal.
    public static String[] splitEscaped(String text){
        // Null or empty input gives null rather than an empty array; any other input yields at
        // least one token.
        if ( (text == null) || (text.length() == 0) ) {
            return null;
        }
        List<String> tokens = new ArrayList<String>();
        StringBuilder currentToken = new StringBuilder();
        char currentChar;
        for (int i=0; i< text.length(); i++) {
            currentChar = text.charAt(i);
            switch (currentChar) {
                case ',':
                    tokens.add(currentToken.toString());
                    currentToken = new StringBuilder();
                    break;
                // The backslash is dropped and the next character is kept as it is, so
                // uuid:ab\,c,12 yields uuid:ab,c and 12. A backslash at the very end is discarded,
                // and a trailing comma adds an empty last token.
                case '\\':
                    if (i+1 < text.length()) {
                        currentToken.append(text.charAt(++i));
                    }
                    break;
                default:
                    currentToken.append(currentChar);
            }
        }
        tokens.add(currentToken.toString());
        return tokens.toArray(new String[tokens.size()]);
    }
}
