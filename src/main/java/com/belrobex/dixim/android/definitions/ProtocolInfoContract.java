/*
 * Groups string constants used in DLNA protocolInfo data: the names DLNA.ORG_PN, DLNA.ORG_OP,
 * DLNA.ORG_FLAGS and DLNA.ORG_CI, other domain-prefixed names ending in _PN, and many profile name
 * values.
 */
package com.belrobex.dixim.android.definitions;

public class ProtocolInfoContract {
    /**
     * All fields are compile-time constants, so they are reachable as
     * ProtocolInfoContract.DlnaProfileNames.x without an instance of either class.
     */
    public class DlnaProfileNames {

        public static final String dtcpAvcTsMpSd360pAacT = "DTCP_AVC_TS_MP_SD_360P_AAC_T";

        public static final String dtcpAvcTsHpHdAacT = "DTCP_AVC_TS_HP_HD_AAC_T";

        public static final String dtcpAvcTsHpSdAacT = "DTCP_AVC_TS_HP_SD_AAC_T";

        public static final String dtcp1Raport = "DTCP1RAPORT";

        public static final String dlnaOrgCi = "DLNA.ORG_CI";

        public static final String dlnaOrgFlags = "DLNA.ORG_FLAGS";

        public static final String dlnaOrgOp = "DLNA.ORG_OP";

        public static final String dlnaOrgPn = "DLNA.ORG_PN";

        /**
         * Several values differ only by a DTCP_ prefix, e.g. "MPEG_TS_JP_T" and
         * "DTCP_MPEG_TS_JP_T", so a suffix or contains test on the plain name also matches the
         * DTCP_ one; compare whole values.
         */
        public static final String dtcpMpegTsJpT = "DTCP_MPEG_TS_JP_T";

        public static final String dtcpMpegTsSdJpMpeg1L2T = "DTCP_MPEG_TS_SD_JP_MPEG1_L2_T";

        public static final String dtcpAvcTsJpAac = "DTCP_AVC_TS_JP_AAC";

        public static final String dtcpAvcTsJpAacT = "DTCP_AVC_TS_JP_AAC_T";

        public static final String dtcpAvcTsHd60Ac3T = "DTCP_AVC_TS_HD_60_AC3_T";

        public static final String aribOrJpPn = "ARIB.OR.JP_PN";

        public static final String mpegTtsCp = "MPEG_TTS_CP";

        public static final String sonyComPn = "SONY.COM_PN";

        public static final String dtcpAvcTsSd30JpAacT = "DTCP_AVC_TS_SD_30_JP_AAC_T";

        /**
         * Case is literal: this value has "720p" in lower case, while dtcpAvcTsMpHd720pAacT has
         * "720P", so a case-sensitive match on one misses the other.
         */
        public static final String dtcpAvcTsBp720p30AacT = "DTCP_AVC_TS_BP_720p_30_AAC_T";

        public static final String dtcpAvcMp4BpVga30Aac = "DTCP_AVC_MP4_BP_VGA_30_AAC";

        public static final String diximNetPn = "DIXIM.NET_PN";

        public static final String dtcpAvcTsRaAacT = "DTCP_AVC_TS_RA_AAC_T";

        public static final String dtcpAvcTsMpRaAacT = "DTCP_AVC_TS_MP_RA_AAC_T";

        public static final String avcTsRaAacT = "AVC_TS_RA_AAC_T";

        public static final String jpegTn = "JPEG_TN";

        public static final String mpegTsJpT = "MPEG_TS_JP_T";

        public static final String dlpaJpPn = "DLPA.JP_PN";

        public static final String dtcpAvcTsMpHdAacT = "DTCP_AVC_TS_MP_HD_AAC_T";

        public static final String dtcpAvcTsMpSdAacT = "DTCP_AVC_TS_MP_SD_AAC_T";

        public static final String dtcpAvcTsMpHd720pAacT = "DTCP_AVC_TS_MP_HD_720P_AAC_T";
    }
}
