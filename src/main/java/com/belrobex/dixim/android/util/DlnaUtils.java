/*
 * Reads DLNA protocolInfo parameters and rewrites device URLs to loopback. getHeaderValue finds
 * one ';'-separated name=value pair. getFlagsBinary turns the first eight hex digits of
 * DLNA.ORG_FLAGS into a 32-character string in which index 32 - n - 1 holds bit n; for example,
 * isFlag9Set reads index 9, which is bit 22. The seek checks read DLNA.ORG_OP as a binary number.
 * Every is-check catches its own exceptions and returns false on missing or malformed input, and
 * the methods at the end only delegate.
 */
package com.belrobex.dixim.android.util;

public class DlnaUtils {
    /**
     * FLAG_n values are bit positions counted from bit 0, the least significant bit of the 32-bit
     * flags value.
     */
    public static final int FLAG_12 = 12;
    public static final int FLAG_13 = 13;
    public static final int FLAG_14 = 14;
    public static final int FLAG_15 = 15;
    public static final int FLAG_16 = 16;
    public static final int FLAG_20 = 20;
    public static final int FLAG_21 = 21;
    public static final int FLAG_22 = 22;
    public static final int FLAG_23 = 23;
    public static final int FLAG_24 = 24;
    public static final int FLAG_25 = 25;
    public static final int FLAG_26 = 26;
    public static final int FLAG_27 = 27;
    public static final int FLAG_28 = 28;
    public static final int FLAG_29 = 29;
    public static final int FLAG_30 = 30;
    public static final int FLAG_31 = 31;
    private static final int FLAG_MASK = 31;

    /**
     * Bit masks over DLNA.ORG_OP (TimeSeekRange, then Range) read as binary: "10" = 2 for time
     * seek, "01" = 1 for byte seek.
     */
    public static final int TIME_SEEK_MASK = Integer.parseInt("10", 2);
    public static final int BYTE_SEEK_MASK = Integer.parseInt("01", 2);

    /**
     * Finds the first ';' segment that contains DTCP1HOST= and replaces every occurrence of its
     * value anywhere in the url with 127.0.0.1. With DTCP1HOST=h, both the h in the host part and
     * the h in the parameter change. A null url throws NullPointerException, unlike in
     * replaceUrlHost.
     */
    public static String replaceDtcpHost(final String url) {
        String hostIp = null;
        for (String param : url.split(";")) {
            if (param.contains("DTCP1HOST=")) {
                // The -1 limit keeps a trailing empty value, so "DTCP1HOST=" yields "" instead of
                // throwing on [1]. The empty check below then leaves the url unchanged.
                hostIp = param.split("=", -1)[1];
                break;
            }
        }

        if (hostIp != null && !hostIp.equals("")) {
            return url.replace(hostIp, "127.0.0.1");
        }

        return url;
    }

    public static String replaceUrlHost(final String url) {
        if (url == null)
            return null;

        String hostIp = url;

        if (url.indexOf("://") != -1) {
            final String[] split = url.split("://");
            if (split[1].indexOf(":") != -1) {
                final String[] split2 = split[1].split(":");
                if (split2[0] != null && !split2[0].equals("")) {
                    hostIp = url.replace(split2[0], "127.0.0.1");
                }
            }
        }

        return hostIp;
    }

    // DLNA.ORG_FLAGS primary flags as a 32-digit binary string, or null if missing or malformed
    public static String getFlagsBinary(final String protocolinfo) {
        try {
            // Only the first eight hex digits are parsed, which can reach 0xFFFFFFFF, so a long is
            // used where an int would overflow. For example, "01100000" has bits 24 and 20 set.
            // After padding, that puts '1' at indices 7 and 11. A missing parameter throws inside,
            // and the method returns null.
            final String flagsHex = getHeaderValue(protocolinfo, "DLNA.ORG_FLAGS");
            return (String.format("%32s",
                    Long.toBinaryString(Long.parseLong(flagsHex.substring(0, 8), 16))).replaceAll(" ",
                    "0"));
        } catch (final Exception e) {
            return null;
        }
    }

    public static boolean isFlag9Set(final String protocolinfo) {
        try {
            final String flagsBinary = getFlagsBinary(protocolinfo);

            // Index 9 holds bit 22. A null bit string throws here, is caught, and gives false.
            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_22 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }

        return false;
    }

    public static boolean isFlag10Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            // Index 10 holds bit 21.
            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_21 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isFlag11Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            // Index 11 holds bit 20.
            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_20 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isCiFlagSet(final String originalInfo) {
        try {
            // Only the exact value "1" counts. "0", a missing CI, or a CI without '=' (which
            // throws in getHeaderValue) all give false.
            if ("1".equals(getHeaderValue(originalInfo, "DLNA.ORG_CI"))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isFlag5Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            // Index 5 holds bit 26.
            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_26 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isFlag18Or19Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            // The local names follow the string indices: 32 - 12 - 1 = 19 holds bit 12, and 32 -
            // 13 - 1 = 18 holds bit 13.
            final char flag19 = flagsBinary.charAt(32 - FLAG_12 - 1);
            final char flag18 = flagsBinary.charAt(32 - FLAG_13 - 1);

            if ("1".equals(Character.toString(flag19)) || "1".equals(Character.toString(flag18))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isFlag18Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            final char flag18 = flagsBinary.charAt(32 - FLAG_13 - 1);

            return "1".equals(Character.toString(flag18));
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isFlag19Set(final String originalInfo) {
        try {
            final String flagsBinary = getFlagsBinary(originalInfo);

            final char flag19 = flagsBinary.charAt(32 - FLAG_12 - 1);

            return "1".equals(Character.toString(flag19));
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isTimeSeekSupported(final String originalInfo) {
        try {
            final String binary = getHeaderValue(originalInfo, "DLNA.ORG_OP");
            // OP is parsed as base 2, so "11" = 3 has both seek bits set and "10" = 2 has time
            // seek only. Non-binary text gives false.
            final int op = Integer.valueOf(binary, 2);

            if ((op & TIME_SEEK_MASK) == TIME_SEEK_MASK) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isByteSeekSupported(final String originalInfo) {
        try {
            final String binary = getHeaderValue(originalInfo, "DLNA.ORG_OP");
            // The same parse as the time-seek check: "01" = 1 and "11" = 3 pass the byte-seek
            // mask, while "10" = 2 does not. A null or non-binary OP throws and gives false.
            final int op = Integer.valueOf(binary, 2);

            if ((op & BYTE_SEEK_MASK) == BYTE_SEEK_MASK) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    /**
     * Each ';' segment is split on every '=', and the text before the first '=' must equal key
     * exactly, with no trimming. The part after the first '=', up to any second '=', is returned.
     * For example, "DLNA.ORG_OP=01;DLNA.ORG_CI=0" with key DLNA.ORG_OP gives "01". A matching
     * segment with nothing after '=' throws ArrayIndexOutOfBoundsException, which the callers in
     * this class catch.
     */
    public static String getHeaderValue(final String originalInfo, final String key) {
        if (originalInfo == null) {
            return null;
        }
        if (key == null) {
            return null;
        }

        for (String param : originalInfo.split(";")) {
            final String[] split = param.split("=");

            if (key.equals(split[0])) {
                return split[1];
            }
        }
        return null;
    }

    public static boolean isImageItem(final String upnpClass, final String originalInfo) {
        try {
            // When bit 20 is clear, or the flags cannot be read, an imageItem class alone is
            // enough. Otherwise only bit 23 decides.
            if (!isFlag11Set(originalInfo)) {
                if (upnpClass != null && upnpClass.startsWith("object.item.imageItem")) {
                    return true;
                }
            }

            final String flagsBinary = getFlagsBinary(originalInfo);

            // Index 8 holds bit 23. Unreadable flags reach here as null, throw, and give false.
            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_23 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static boolean isAudioItem(final String upnpClass, final String originalInfo) {
        try {
            // Same rule as isImageItem, using the audioItem class and bit 24 at index 7.
            if (!isFlag11Set(originalInfo)) {
                if (upnpClass != null && upnpClass.startsWith("object.item.audioItem")) {
                    return true;
                }
            }

            final String flagsBinary = getFlagsBinary(originalInfo);

            if ("1".equals(Character.toString(flagsBinary.charAt(32 - FLAG_24 - 1)))) {
                return true;
            }
        } catch (final Exception e) {
        }
        return false;
    }

    public static String stripParams(final String contentFormat) {
        if (contentFormat == null)
            return null;

        // Cuts at the first ';', so "video/mpeg;x=1" gives "video/mpeg".
        final int col = contentFormat.indexOf(';');

        if (col == -1)
            return contentFormat;

        return contentFormat.substring(0, col);
    }

    public static int parseResolutionArea(final String resolution) {
        if (resolution == null)
            return -1;

        // "1920x1080" gives 1920 * 1080 = 2,073,600. Null, a missing 'x', or a non-numeric part
        // gives -1, and any parts after the second are ignored. The product is an int and wraps
        // past Integer.MAX_VALUE.
        final String splited[] = resolution.split("x");
        Integer width;
        Integer height;
        try {
          width = Integer.valueOf(splited[0]);
          height = Integer.valueOf(splited[1]);
        } catch (Exception e) {
          return -1;
        }
        return width * height;
    }

    /**
     * HTTP connection stalling (bit 21), read by MediaItem as availableConnectionStalling.
     */
    public static boolean isPlayableProfile(final String originalInfo) {
        return isFlag10Set(originalInfo);
    }

    /**
     * Byte seek in DLNA.ORG_OP, read by MediaItem as supportedByteSeek.
     */
    public static boolean isRecordableProfile(final String originalInfo) {
        return isByteSeekSupported(originalInfo);
    }

    /**
     * Time seek in DLNA.ORG_OP, read by MediaItem as supportedTimeSeek.
     */
    public static boolean isMultiplexProfile(final String originalInfo) {
        return isTimeSeekSupported(originalInfo);
    }

    /**
     * Streaming transfer mode (bit 24, or an audio item without the DLNA 1.5 flag).
     */
    public static boolean isStreamable(final String upnpClass, final String originalInfo) {
        return isAudioItem(upnpClass, originalInfo);
    }

    /**
     * Interactive transfer mode (bit 23, or an image item without the DLNA 1.5 flag).
     */
    public static boolean isSeekable(final String upnpClass, final String originalInfo) {
        return isImageItem(upnpClass, originalInfo);
    }

    /**
     * Background transfer mode (bit 22).
     */
    public static boolean isTranscodable(final String originalInfo) {
        return isFlag9Set(originalInfo);
    }

    /**
     * Copy-free marking (bit 12).
     */
    public static boolean isCopyFreeProfile(final String originalInfo) {
        return isFlag19Set(originalInfo);
    }

    /**
     * Copy-controlled marking (bit 13).
     */
    public static boolean isCopyControlledProfile(final String originalInfo) {
        return isFlag18Set(originalInfo);
    }

    /**
     * Either copy marking (bit 12 or 13) is set.
     */
    public static boolean isOwnerProtected(final String originalInfo) {
        return isFlag18Or19Set(originalInfo);
    }

}
