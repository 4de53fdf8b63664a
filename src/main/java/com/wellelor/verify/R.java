package com.wellelor.verify;

public final class R {
    public static final class string {
        public static final int verify_mgr_app_not_enabled_alert_text=0x7f0e0080;
        public static final int verify_mgr_app_not_found_alert_text=0x7f0e0081;
        public static final int verify_mgr_button_ok=0x7f0e0082;
        public static final int verify_mgr_cert_invalid_alert_text=0x7f0e0083;
        public static final int verify_mgr_download_url=0x7f0e0084;
        public static final int verify_mgr_invalid_licence_alert_text=0x7f0e0085;
        public static final int verify_mgr_old_version_alert_text=0x7f0e0086;
        public static final int verify_mgr_product_type_alert_text=0x7f0e0087;
    }
}
