package com.belrobex.dixim.android.util.customize;

import android.os.Build;

import com.belrobex.dixim.android.util.DisplayPreferences;
import com.belrobex.dixim.android.util.DlnaResource;
import com.belrobex.dixim.android.util.DlnaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters lists of DLNA resources.
 *
 */
public class DlnaItemFilter {

    /** used only in <i>isSpecialResolution()</i> */
    private static final String TARGET_RESOLUTION = "1440x1080";
    /**
     * Returns TRUE if the list contains at least one AVC TS RA item.
     */
    private static boolean hasAvcTsRaItem(List<DlnaResource> items) {
        // A null or empty list gives false.
        if (items != null && items.size() > 0) {
            for (DlnaResource item : items) {
                if (item.isAvcTsRa()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns TRUE if the list contains at least one AVC TS MP RA AAC item.
     */
    private static boolean hasAvcTsMpRaAacItem(List<DlnaResource> items) {
        if (items != null && items.size() > 0) {
            for (DlnaResource item : items) {
                if (item.isAvcTsMpRaAac()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns TRUE if the list contains at least one DTCP AVC TS RA item.
     */
    private static boolean hasDtcpAvcTsRaItem(List<DlnaResource> items) {
        if (items != null && items.size() > 0) {
            for (DlnaResource item : items) {
                if (item.isDtcpAvcTsRa()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns TRUE if the list contains at least one item with selected profile.
     * @param profile to be checked
     */
    private static boolean hasProtocol(String profile, List<DlnaResource> items) {
        if (items != null && items.size() > 0) {
            for (DlnaResource item : items) {
                if (item.matchesDlpaProfile(profile)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Filters the given items. If a DTCP protected item is present, the preferred-item
     * rules are applied; otherwise the non AVC TS RA items are kept when an AVC TS RA
     * item exists.
     *
     * @param items to filter
     * @param protectedMode together with canRap, decides whether protected items
     * without a valid check are kept
     * @param canRap flag passed by the caller
     * @return the filtered items
     */
    public static List<DlnaResource> filterItems(List<DlnaResource> items, boolean protectedMode, boolean canRap) {
        // items must not be null. Null elements are skipped here, but not in the later filters.
        if (hasDtcpProtectedItem(items)) {
            return filterPreferred(items, protectedMode, canRap);
        }
        return filterExcludingAvcTsRa(items);
    }

    /**
     * Filter on the contents excluding any AVC TS RA item.
     * This method is for the case that no protected item is included in the given list.
     */
    private static List<DlnaResource> filterExcludingAvcTsRa(List<DlnaResource> items) {
        // Without any AVC TS RA item the result is empty. Otherwise every other item is kept, e.g.
        // [RA, B, C] gives [B, C] while [B, C] gives [].
        List<DlnaResource> filtered = new ArrayList<DlnaResource>();
        for (DlnaResource item : items) {
            if (isNonAvcTsRaItem(items, item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    /**
     * Filter on preferred contents: keeps every item matching at least one of the rules.
     * This method is for the case that some protected items are included in the list.
     */
    private static List<DlnaResource> filterPreferred(List<DlnaResource> items, boolean protectedMode, boolean canRap) {
        // An item is kept once if any rule matches and dropped if none does. The input order is
        // preserved. The list-wide checks run again for each item.
        List<DlnaResource> filtered = new ArrayList<DlnaResource>();
        for (DlnaResource item : items) {
            if (hasMatchingVariant(items, item)) {
                filtered.add(item);
            } else if (protectedMode && !canRap && item.isDtcpProtected() && !item.isDtcpRaportValid()) {
                filtered.add(item);
            } else if (isDtcpHdItem(items, item)) {
                filtered.add(item);
            } else if (isDtcpSdItem(items, item)) {
                filtered.add(item);
            } else if (isPreferredDtcpAvcTsRa(items, item)) {
                filtered.add(item);
            } else if (isAvcTsHighItem(item)) {
                filtered.add(item);
            }
            else if (isJpegThumbnail(item)) {
                filtered.add(item);
            }
            else if (isMpegTsJp(item)) {
                filtered.add(item);
            }
            else if (isExcludedOnDevice(item)) {
                filtered.add(item);
            }
            //special resolution logic
            else if (isSpecialResolution(item)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    private static boolean hasDtcpProtectedItem(List<DlnaResource> items) {
        for (DlnaResource item : items) {
            if (item != null && item.isDtcpProtected()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns TRUE to a DTCP AVC TS RA item if the list holds both DTCP AVC TS RA
     * and AVC TS MP RA AAC items.
     * @param item
     * @return
     */
    private static boolean isPreferredDtcpAvcTsRa(List<DlnaResource> items, DlnaResource item) {
        // Both kinds must appear somewhere in the list; only the DTCP AVC TS RA items are then
        // kept by this rule.
        if (hasDtcpAvcTsRaItem(items) && hasAvcTsMpRaAacItem(items)) {
            return item.isDtcpAvcTsRa();
        }
        return false;
    }

    private static boolean isExcludedOnDevice(DlnaResource item) {
        if (item == null) {
            return false;
        }

        // Applies only to AVC TS profile items. These are kept when the interlace resolution check
        // fails or on any of the three listed device names.
        if (!item.isAvcTsProfile()) {
            return false;
        }
        if (!DisplayPreferences.isValidInterlaceRes()) {
            return true;
        }
        if (Build.DEVICE.equals("SOL21")) {
            return true;
        }
        if (Build.DEVICE.equals("SCL21")) {
            return true;
        }
        if (Build.DEVICE.equals("KYY22")) {
            return true;
        }

        return false;
    }

    private static boolean isNonAvcTsRaItem(List<DlnaResource> items, DlnaResource item) {
        if (hasAvcTsRaItem(items)) {
            return !item.isAvcTsRa();
        }
        return false;
    }

    /**
     * @param item
     * @return TRUE if the item has the high AVC TS profile
     */
    private static boolean isAvcTsHighItem(DlnaResource item) {
        if (item == null) {
            return false;
        }
        return item.isAvcTsProfileHigh();
    }

    /**
     * Returns TRUE for DTCP AVC TS RA or AVC TS MP RA AAC items in 1440x1080 on SCL21 devices.
     */
    private static boolean isSpecialResolution(DlnaResource item) {
        if (item == null) {
            return false;
        }
        if (!item.isDtcpAvcTsRa() && !item.isAvcTsMpRaAac()) {
            return false;
        }
        String res = item.getResolution();
        // An exact string match, so "1440X1080" or "1440x1080i" do not count.
        if (!TARGET_RESOLUTION.equals(res)) {
            return false;
        }
        if (Build.DEVICE.equals("SCL21")) {
            return true;
        }
        return false;
    }

    /**
     * @param item
     * @return TRUE if MPEG_TS_JP_T video item
     */
    private static boolean isMpegTsJp(DlnaResource item) {
        if (item == null) {
            return false;
        }
        // Only items whose getSourceUrl() starts with "object.item.videoItem" are checked. The
        // profile is read from the DLNA.ORG_PN field of the profile info.
        if (item.getSourceUrl() != null && item.getSourceUrl().startsWith("object.item.videoItem")) {
            String dlnaProfile = DlnaUtils.getHeaderValue(item.getProfileInfo(), "DLNA.ORG_PN");
            if (dlnaProfile != null && dlnaProfile.equals("MPEG_TS_JP_T")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param item
     * @return TRUE if video item with JPEG_TN profile or an image MIME type
     */
    private static boolean isJpegThumbnail(DlnaResource item) {
        if (item == null) {
            return false;
        }
        if (item.getSourceUrl() != null && item.getSourceUrl().startsWith("object.item.videoItem")) {
            String dlnaProfile = DlnaUtils.getHeaderValue(item.getProfileInfo(), "DLNA.ORG_PN");
            if (dlnaProfile != null && dlnaProfile.equals("JPEG_TN")) {
                return true;
            }
            if (item.getMimeType() != null && item.getMimeType().startsWith("image")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any list element that matches the item's variant can count, including the item itself. It
     * must be DLPA JP, and the item must be DiXiM net.
     */
    private static boolean hasMatchingVariant(List<DlnaResource> items, DlnaResource item) {
        for (DlnaResource i : items) {
            if (item.matchesVariant(i)) {
                if (item.isDiximNet() && i.isDlpaJp()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param item
     * @return TRUE if the item matches DTCP_AVC_TS_HP_HD_AAC_T
     */

    private static boolean isDtcpHdItem(List<DlnaResource> items, DlnaResource item) {
        return isDtcpAvcHdHp(items, item);
    }

    /**
     * The list is not consulted; only the item's own profile decides.
     */
    private static boolean isDtcpAvcHdHp(List<DlnaResource> items, DlnaResource item) {
        if (item.matchesDlpaProfile("DTCP_AVC_TS_HP_HD_AAC_T")) {
            return true;
        }
        return false;
    }

    private static boolean isDtcpAvcSdHp(List<DlnaResource> items, DlnaResource item) {
        if (item.matchesDlpaProfile("DTCP_AVC_TS_HP_SD_AAC_T")) {
            return true;
        }
        return false;
    }

    private static boolean hasDtcpHdPair(List<DlnaResource> items, DlnaResource item) {
        return hasProtocol("DTCP_AVC_TS_HP_HD_AAC_T", items)
                && (hasProtocol("DTCP_AVC_TS_MP_HD_AAC_T", items) || hasProtocol("DTCP_AVC_TS_MP_HD_720P_AAC_T", items))
                && (item.matchesDlpaProfile("DTCP_AVC_TS_MP_HD_AAC_T") || 
                        item.matchesDlpaProfile("DTCP_AVC_TS_MP_HD_720P_AAC_T"));
    }

    private static boolean hasDtcpSdPair(List<DlnaResource> items, DlnaResource item) {
        return hasProtocol("DTCP_AVC_TS_HP_SD_AAC_T", items)
                && (hasProtocol("DTCP_AVC_TS_MP_SD_AAC_T", items) || hasProtocol("DTCP_AVC_TS_MP_SD_360P_AAC_T", items))
                && (item.matchesDlpaProfile("DTCP_AVC_TS_MP_SD_AAC_T") || item.matchesDlpaProfile("DTCP_AVC_TS_MP_SD_360P_AAC_T"));
    }

    /**
     * @param item
     * @return TRUE if the item matches DTCP_AVC_TS_HP_SD_AAC_T
     */
    private static boolean isDtcpSdItem(List<DlnaResource> items, DlnaResource item) {
        return isDtcpAvcSdHp(items, item);
    }
}
