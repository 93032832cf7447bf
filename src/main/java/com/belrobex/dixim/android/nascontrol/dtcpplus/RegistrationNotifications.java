/*
 * Turns registration and drag-cp status codes into AlertDialogFragment notifications. Each picks a
 * title, a message and a lookup key: a two-letter prefix plus the decimal code. Most pass through
 * createNotification, which adds a help link whose URL WebUrls derives from that key. The date
 * helpers format expiry text in the device's locale date format.
 */
package com.belrobex.dixim.android.nascontrol.dtcpplus;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateFormat;

import com.belrobex.dixim.android.definitions.WebUrls;
import com.belrobex.dixim.android.nascontrol.AppResources;
import com.belrobex.dixim.android.nascontrol.MessageViewHelper;
import com.belrobex.dixim.android.remoteaccess.DeviceStatus;
import com.belrobex.dixim.android.util.AlertDialogFragment;

import java.util.Date;

public class RegistrationNotifications {
    private static final int lrRejectedCode = 0x0c04;
    private static final int soRejectedCode = 0x0323;
    private static final int stateThree = 0x03;
    private static final int stateFour = 0x04;
    private static final int stateFive = 0x05;
    private static final String dragCpPrefix = "DR";
    private static final String htPrefix = "HT";
    private static final String lrPrefix = "LR";
    private static final String raPrefix = "RA";
    private static final String soPrefix = "SO";

    /**
     * Example: dragCpKey(2022) gives "DR2022"; htKey, lrKey, raKey and soKey build keys the same
     * way with their own prefix.
     */
    public static String dragCpKey(int code) {
        return dragCpPrefix + code;
    }

    public static String formatExpireDate(Context context, Date expireTime) {
        return context.getString(AppResources.StringIds.expireDateFormat, context.getString(AppResources.StringIds.expireDateCaption), DateFormat.getDateFormat(context).format(expireTime));
    }

    /**
     * Remaining days are truncated to whole days: an expiry 129,600,000 ms ahead (a day and a
     * half) shows 1. At or past the expiry time, the expired text replaces the count.
     */
    public static String formatExpireMessage(Context context, Date expireDate, Date today) {
        String expireDateKey = context.getString(AppResources.StringIds.expireDateLabel);
        String remain;
            if (today.getTime() < expireDate.getTime()) {
                remain = context.getString(AppResources.StringIds.remainingDaysFormat, (expireDate.getTime() - today.getTime()) / 86400000);
            } else {
                remain = context.getString(AppResources.StringIds.expiredText);
            }
        return context.getString(AppResources.StringIds.expireMessageFormat, expireDateKey, DateFormat.getDateFormat(context).format(expireDate), remain);
    }

    public static String htKey(int code) {
        return htPrefix + code;
    }

    public static String lrKey(int stateId) {
        return lrPrefix + stateId;
    }

    public static String raKey(int code) {
        return raPrefix + code;
    }

    public static String soKey(int code) {
        return soPrefix + code;
    }



    /**
     * Checks run in order: waiting codes 2019–2021 get an ErrorDialogFragment, and special codes
     * 2022, 2024 and 2025 get a message linking to the vendor home page. Any other code gets the
     * generic drag-cp error, e.g. 2030 gives key "DR2030".
     */
    public static AlertDialogFragment createNotificationForCode(Context context, int code) {
        if (isWaitingCode(code)) {
            return ErrorDialogFragment.newInstance(code);
        } else if (isSpecialCode(code)) {
            return MessageViewHelper.createMessageView(context, context.getString(AppResources.StringIds.dragCpSpecialErrorTitle), context.getString(AppResources.StringIds.dragCpSpecialErrorMessage), dragCpKey(code),
                context.getString(AppResources.StringIds.dragCpSpecialErrorLinkText), Uri.parse(WebUrls.vendorHomeUrl()));
        } else {
            return createNotification(context, context.getString(AppResources.StringIds.dragCpErrorTitle), context.getString(AppResources.StringIds.dragCpErrorMessageFormat, context.getString(AppResources.StringIds.appName)), dragCpKey(code));
        }
    }

    /**
     * A zero request code with a nonzero result code reports the result code, e.g. (0, 7) gives
     * key "DR7". Anything else, including (0, 0), goes to createNotificationForCode with the
     * request code.
     */
    public static AlertDialogFragment createNotificationForStatus(Context context, int requestCode, int resultCode) {
        if ((0x0 == requestCode) && (0x0 != resultCode)) {
            return createRequestNotification(context, resultCode);
        } else {
            return createNotificationForCode(context, requestCode);
        }
    }

    public static AlertDialogFragment createNotificationForResult(Context context, DeviceStatus status) {
        int state = status.getType();
        int code = status.getValue();
        // Type 3 gives the service error keyed LR3, and type 4 depends on the value. Type 2 is
        // keyed HT plus the value and type 5 SO plus the value. Any other type shows only a title,
        // e.g. type 7 gives key LR7 with a null message.
        switch (state) {
            default:
                return createNotification(context, context.getString(AppResources.StringIds.registrationErrorTitle), null, lrKey(state));
            case 3:
                return buildDefaultNotification(context);
            case 4:
                return buildStateFourNotification(context, code);
            case 2:
                return buildStateFiveNotification(context, code);
            case 5:
                return buildErrorNotification(context, code);
        }
    }

    /**
     * Code 0x05df selects its own message and every other code the generic one; the key is DR plus
     * the decimal code.
     */
    public static AlertDialogFragment createRequestNotification(Context context, int requestCode) {
        int messageId;
        if (requestCode == 0x05df) {
            messageId = AppResources.StringIds.dragCpRequestError1503Message;
        } else {
            messageId = AppResources.StringIds.dragCpRequestErrorMessage;
        }
        return createNotification(context, context.getString(AppResources.StringIds.dragCpErrorTitle), context.getString(messageId), dragCpKey(requestCode));
    }

    /**
     * Every notification built here carries the same help link text.
     */
    private static AlertDialogFragment createNotification(Context context, String title, String message, String key) {
        String helpUrl = WebUrls.errorSupportUrl(key);
        return MessageViewHelper.createMessageView(context, title, message, key, context.getString(AppResources.StringIds.errorHelpLinkText), Uri.parse(helpUrl));
    }

    private static AlertDialogFragment buildDefaultNotification(Context context) {
        return createNotification(context, context.getString(AppResources.StringIds.registrationErrorTitle), context.getString(AppResources.StringIds.registrationServiceErrorFormat, context.getString(AppResources.StringIds.appName)), lrKey(stateThree));
    }

    /**
     * A value equal to lrRejectedCode switches to the rejected message under key LR5; any other
     * value keeps the failed message under LR4.
     */
    private static AlertDialogFragment buildStateFourNotification(Context context, int code) {
        String title = context.getString(AppResources.StringIds.registrationErrorTitle);
        String message = context.getString(AppResources.StringIds.registrationFailedMessage);
        int key;
        if (code == lrRejectedCode) {
            message = context.getString(AppResources.StringIds.registrationRejectedMessage);
            key = stateFive;
        } else {
            key = stateFour;
        }
        return createNotification(context, title, message, lrKey(key));
    }

    /**
     * Example: value 500 gives the HTTP error message under key HT500.
     */
    private static AlertDialogFragment buildStateFiveNotification(Context context, int code) {
        return createNotification(context, context.getString(AppResources.StringIds.registrationErrorTitle), (code == 0x0193)?context.getString(AppResources.StringIds.registrationForbiddenMessage):context.getString(AppResources.StringIds.registrationHttpErrorMessage), htKey(code));
    }

    /**
     * Example: value 12 gives the other-error message under key SO12.
     */
    private static AlertDialogFragment buildErrorNotification(Context context, int code) {
        return createNotification(context, context.getString(AppResources.StringIds.registrationErrorTitle), (code == 0x0323)?context.getString(AppResources.StringIds.registrationRejectedMessage):context.getString(AppResources.StringIds.registrationOtherErrorMessage), soKey(code));
    }

    /**
     * Always true, so isSpecialCode depends only on its switch.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isSpecialCode(int code) {
        if (!isEnabled()) {
            return false;
        }
        switch (code) {
            case 2022:
            case 2024:
            case 2025:
                return true;
            default:
                return false;
        }
    }

    public static boolean isWaitingCode(int code) {
        switch (code) {
            case 2019:
            case 2020:
            case 2021:
                return true;
        }
        return false;
    }
}
