package com.callabex.servocontrol;

// Resource ids generated for the app's res/ directory.
public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int white = 2131035114;
    }
    public static final class drawable {
        private drawable() {}
        public static int glance_background = 2131165321;
        public static int ic_bluetooth_disabled = 2131165351;
        public static int ic_launcher_background = 2131165363;
        public static int ic_launcher_foreground = 2131165364;
        public static int ic_motoflex_logo = 2131165368;
        public static int ic_toggle_off = 2131165375;
        public static int ic_toggle_on = 2131165376;
    }
    public static final class id {
        private id() {}
        public static int action_bluetooth = 2131230779;
        public static int device_address = 2131230982;
        public static int device_name = 2131230983;
        public static int main = 2131231094;
        public static int toolbar = 2131231347;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int device_item = 2131427663;
        public static int glance_default_layout = 2131427715;
        public static int toolbar = 2131428605;
    }
    public static final class menu {
        private menu() {}
        public static int main_menu = 2131558400;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }
    public static final class string {
        private string() {}
        public static int about_desc = 2131820571;
        public static int app_name = 2131820575;
        public static int app_version = 2131820576;
        public static int banner_bt_off = 2131820578;
        public static int banner_location = 2131820579;
        public static int banner_permission = 2131820580;
        public static int btn_cancel = 2131820592;
        public static int btn_closed = 2131820593;
        public static int btn_connect_device = 2131820594;
        public static int btn_disconnect = 2131820595;
        public static int btn_find_device = 2131820596;
        public static int btn_grant = 2131820597;
        public static int btn_open = 2131820598;
        public static int btn_open_settings = 2131820599;
        public static int btn_save_to_device = 2131820600;
        public static int btn_scan = 2131820601;
        public static int btn_stop = 2131820602;
        public static int btn_turn_on = 2131820603;
        public static int connected_device = 2131820617;
        public static int cooldown_hint = 2131820618;
        public static int developer_info = 2131820621;
        public static int devices_found = 2131820622;
        public static int empty_hint = 2131820624;
        public static int empty_title = 2131820625;
        public static int err_bt_off = 2131820626;
        public static int err_gatt = 2131820627;
        public static int err_lost = 2131820628;
        public static int err_not_servo = 2131820629;
        public static int err_notify = 2131820630;
        public static int err_out_of_range = 2131820631;
        public static int err_permission = 2131820632;
        public static int err_remote_closed = 2131820633;
        public static int err_retry = 2131820634;
        public static int err_scan_failed = 2131820635;
        public static int err_services = 2131820636;
        public static int err_setup = 2131820637;
        public static int err_timeout = 2131820638;
        public static int err_write = 2131820639;
        public static int hide_unnamed = 2131820649;
        public static int idle_subtitle = 2131820651;
        public static int idle_title = 2131820652;
        public static int label_bt_name = 2131820656;
        public static int label_close_angle = 2131820657;
        public static int label_connection = 2131820658;
        public static int label_language = 2131820659;
        public static int label_nearby = 2131820660;
        public static int label_open_angle = 2131820661;
        public static int label_paired = 2131820662;
        public static int label_theme = 2131820663;
        public static int log_error = 2131820664;
        public static int log_rx = 2131820665;
        public static int log_tx = 2131820666;
        public static int nav_devices = 2131820851;
        public static int nav_main = 2131820852;
        public static int nav_preferences = 2131820853;
        public static int nav_settings = 2131820856;
        public static int nav_terminal = 2131820857;
        public static int no_device = 2131820859;
        public static int quick_commands = 2131820866;
        public static int searching_last = 2131820871;
        public static int section_available = 2131820874;
        public static int section_info = 2131820875;
        public static int section_other = 2131820876;
        public static int section_paired = 2131820877;
        public static int section_preferences = 2131820878;
        public static int section_servos = 2131820879;
        public static int servo_unknown = 2131820881;
        public static int settings_disabled = 2131820882;
        public static int show_unnamed = 2131820883;
        public static int status_connected = 2131820891;
        public static int status_connecting = 2131820892;
        public static int status_disconnected = 2131820893;
        public static int status_disconnecting = 2131820894;
        public static int status_reconnecting = 2131820895;
        public static int status_scanning = 2131820896;
        public static int tab_control = 2131820899;
        public static int tab_devices = 2131820900;
        public static int tab_preferences = 2131820901;
        public static int tab_settings = 2131820902;
        public static int tab_terminal = 2131820903;
        public static int tap_to_toggle = 2131820904;
        public static int terminal_clear = 2131820906;
        public static int terminal_empty = 2131820907;
        public static int terminal_hint = 2131820908;
        public static int terminal_send = 2131820909;
        public static int theme_dark = 2131820910;
        public static int theme_light = 2131820911;
        public static int theme_system = 2131820912;
        public static int title_devices = 2131820913;
        public static int title_settings = 2131820914;
        public static int title_terminal = 2131820915;
        public static int unknown_device = 2131820918;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_ServoControl = 2131886208;
        public static int Theme_ServoControl = 2131886965;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int servo_widget_info = 2132017159;
    }
}
