/*
 * Gathers the app's generated R ids into nested holder classes, one per resource type: strings,
 * layouts, view ids, drawables, booleans and colours. Each field takes its value from R, so code
 * can write AppResources.StringIds.OK instead of using R directly. Renaming or removing a resource
 * then fails to compile here, not at each use. Field names mix several naming styles, and some ids
 * appear under two names. The private constructor prevents instances.
 */
package com.belrobex.dixim.android.nascontrol;

/**
 * The app's resource ids under the names its screens use.
 */
public final class AppResources {

    /**
     * Private so the class cannot be instantiated; it exists only to hold the nested constant
     * classes.
     */
    private AppResources() {
    }

    /**
     * String ids. A field name does not always match its resource name; for example, deniedMsg
     * holds R.string.denied_msg.
     */
    public static final class StringIds {
        public static final int app_info = R.string.app_info;
        /**
         * APP_NAME and appName both hold R.string.app_name, so either field resolves to the same
         * string.
         */
        public static final int APP_NAME = R.string.app_name;
        public static final int appName = R.string.app_name;
        public static final int auth_info_status_message = R.string.auth_info_status_message;
        /**
         * CANCEL and OK are upper-case aliases of R.string.cancel and R.string.ok.
         */
        public static final int CANCEL = R.string.cancel;
        public static final int confirm_wake_on_lan = R.string.confirm_wake_on_lan;
        public static final int connect_error_button = R.string.connect_error_button;
        public static final int connect_error_title = R.string.connect_error_title;
        public static final int connect_failed_message = R.string.connect_failed_message;
        public static final int connect_timeout_message = R.string.connect_timeout_message;
        public static final int connected_to_device = R.string.connected_to_device;
        public static final int connecting_message = R.string.connecting_message;
        public static final int deniedMsg = R.string.denied_msg;
        public static final int device_already_available = R.string.device_already_available;
        /**
         * The dragCp fields use camelCase names for resources spelled drag_cp_ in R.
         */
        public static final int dragCpErrorMessageFormat = R.string.drag_cp_error_message_format;
        public static final int dragCpErrorTitle = R.string.drag_cp_error_title;
        public static final int dragCpRequestError1503Message = R.string.drag_cp_request_error1503_message;
        public static final int dragCpRequestErrorMessage = R.string.drag_cp_request_error_message;
        public static final int dragCpSpecialErrorLinkText = R.string.drag_cp_special_error_link_text;
        public static final int dragCpSpecialErrorMessage = R.string.drag_cp_special_error_message;
        public static final int dragCpSpecialErrorTitle = R.string.drag_cp_special_error_title;
        /**
         * Each dragcp_error_ field holds the numbered string resource of the same name, and
         * dragcp_error_default is a separate entry; nothing in this class chooses among them.
         */
        public static final int dragcp_error_403 = R.string.dragcp_error_403;
        public static final int dragcp_error_404 = R.string.dragcp_error_404;
        public static final int dragcp_error_486 = R.string.dragcp_error_486;
        public static final int dragcp_error_488 = R.string.dragcp_error_488;
        public static final int dragcp_error_604 = R.string.dragcp_error_604;
        public static final int dragcp_error_606 = R.string.dragcp_error_606;
        public static final int dragcp_error_default = R.string.dragcp_error_default;
        public static final int dragplus_name = R.string.dragplus_name;
        public static final int error_app_label = R.string.error_app_label;
        public static final int error_code_label = R.string.error_code_label;
        public static final int error_date_label = R.string.error_date_label;
        public static final int error_description = R.string.error_description;
        public static final int errorHelpLinkText = R.string.error_help_link_text;
        public static final int error_separator = R.string.error_separator;
        /**
         * EXIT_MESSAGE holds R.string.exit_message; the upper-case name is only a different
         * spelling of the same id.
         */
        public static final int EXIT_MESSAGE = R.string.exit_message;
        public static final int expireDateCaption = R.string.expire_date_caption;
        public static final int expireDateFormat = R.string.expire_date_format;
        public static final int expireDateLabel = R.string.expire_date_label;
        public static final int expireDialogTitle = R.string.expire_dialog_title;
        public static final int expireMessageFormat = R.string.expire_message_format;
        public static final int expireNoticeMessage = R.string.expire_notice_message;
        public static final int expiredText = R.string.expired_text;
        public static final int LOADING = R.string.loading;
        public static final int noticeDescFooter = R.string.notice_desc_footer;
        public static final int noticeDescHeader = R.string.notice_desc_header;
        public static final int noticeDescMedia = R.string.notice_desc_media;
        public static final int noticeDescNotification = R.string.notice_desc_notification;
        public static final int noticeDescStorage = R.string.notice_desc_storage;
        public static final int noticeTitle = R.string.notice_title;
        public static final int OK = R.string.ok;
        public static final int PLAY_APP_REQUIRED = R.string.play_app_required;
        public static final int registeredDeviceFormat = R.string.registered_device_format;
        public static final int registeringMessage = R.string.registering_message;
        /**
         * registrationErrorTitle and registration_error_title both hold
         * R.string.registration_error_title.
         */
        public static final int registrationErrorTitle = R.string.registration_error_title;
        public static final int registration_error_title = R.string.registration_error_title;
        public static final int registrationFailedMessage = R.string.registration_failed_message;
        public static final int registrationForbiddenMessage = R.string.registration_forbidden_message;
        public static final int registrationHttpErrorMessage = R.string.registration_http_error_message;
        public static final int registrationOtherErrorMessage = R.string.registration_other_error_message;
        public static final int registrationRejectedMessage = R.string.registration_rejected_message;
        public static final int registrationServiceErrorFormat = R.string.registration_service_error_format;
        public static final int registrationUserName = R.string.registration_user_name;
        /**
         * The Format fields hold strings whose names mark them as format patterns; this class only
         * passes their ids through.
         */
        public static final int remainingDaysFormat = R.string.remaining_days_format;
        public static final int remote_access_dialog_title = R.string.remote_access_dialog_title;
        public static final int renewalGuideFormat = R.string.renewal_guide_format;
        public static final int resetMsg = R.string.reset_msg;
        public static final int restartMsg = R.string.restart_msg;
        public static final int startup_error_button = R.string.startup_error_button;
        public static final int startup_error_message = R.string.startup_error_message;
        public static final int support_link = R.string.support_link;
        public static final int waiting_for_startup = R.string.waiting_for_startup;
        public static final int wake_on_lan_failed = R.string.wake_on_lan_failed;
        public static final int wake_on_lan_sent = R.string.wake_on_lan_sent;
    }

    /**
     * Layout ids. Every field holds the R.layout entry whose name is the field name in lower case;
     * for example, ROW_SWITCH holds row_switch.
     */
    public static final class LayoutIds {
        public static final int activity_local_registration = R.layout.activity_local_registration;
        public static final int ACTIVITY_WEB = R.layout.activity_web;
        public static final int DIALOG_ABOUT = R.layout.dialog_about;
        public static final int DIALOG_MESSAGE = R.layout.dialog_message;
        public static final int dialog_registration_error = R.layout.dialog_registration_error;
        public static final int fragment_local_registration = R.layout.fragment_local_registration;
        public static final int ROW_BUTTON = R.layout.row_button;
        public static final int ROW_DEFAULT = R.layout.row_default;
        public static final int ROW_SWITCH = R.layout.row_switch;
        public static final int ROW_TITLE = R.layout.row_title;
    }

    /**
     * View ids from the layouts. camelCase and upper-case fields map to snake_case ids; for
     * example, imageBadge holds R.id.image_badge and WEB_VIEW holds R.id.web_view.
     */
    public static final class IdIds {
        public static final int agree_check = R.id.agree_check;
        public static final int agreement_link = R.id.agreement_link;
        public static final int BUTTON_ICON = R.id.button_icon;
        public static final int BUTTON_TEXT = R.id.button_text;
        public static final int cancel_button = R.id.cancel_button;
        public static final int device_name = R.id.device_name;
        public static final int dragplus_label = R.id.dragplus_label;
        public static final int error_description_text = R.id.error_description_text;
        public static final int error_detail_text = R.id.error_detail_text;
        public static final int fragment_container = R.id.fragment_container;
        public static final int imageBadge = R.id.image_badge;
        public static final int imageButton = R.id.image_button;
        public static final int imageIcon = R.id.image_icon;
        public static final int layoutPlane = R.id.layout_plane;
        public static final int LICENSE_LINK = R.id.license_link;
        public static final int MESSAGE_TEXT = R.id.message_text;
        public static final int noticeIcon = R.id.notice_icon;
        public static final int register_button = R.id.register_button;
        public static final int service_link = R.id.service_link;
        public static final int SUMMARY_TEXT = R.id.summary_text;
        public static final int support_link_text = R.id.support_link_text;
        public static final int SWITCH_VIEW = R.id.switch_view;
        public static final int textTitle = R.id.text_title;
        public static final int TITLE_ICON = R.id.title_icon;
        public static final int TITLE_TEXT = R.id.title_text;
        public static final int VERSION_TEXT = R.id.version_text;
        public static final int WEB_VIEW = R.id.web_view;
    }

    /**
     * Drawable ids. The camelCase names map to snake_case resources; for example, badgeDone holds
     * R.drawable.badge_done.
     */
    public static final class DrawableIds {
        public static final int APP_ICON = R.drawable.app_icon;
        public static final int badgeDefault = R.drawable.badge_default;
        public static final int badgeDone = R.drawable.badge_done;
        public static final int deviceIcon = R.drawable.device_icon;
    }

    /**
     * Boolean resource ids. The values themselves come from the resource files, which Android can
     * vary per device configuration.
     */
    public static final class BoolIds {
        public static final int ALLOW_LANDSCAPE = R.bool.allow_landscape;
        public static final int allow_rotation = R.bool.allow_rotation;
    }

    /**
     * Colour resource ids, one for the enabled state and one for the disabled state.
     */
    public static final class ColorIds {
        public static final int COLOR_DISABLED = R.color.color_disabled;
        public static final int COLOR_ENABLED = R.color.color_enabled;
    }
}
