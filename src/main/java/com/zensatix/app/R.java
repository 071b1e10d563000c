package com.zensatix.app;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_ionicons = 2131820544;
        public static int node_modules_expogooglefonts_inter_400regular_inter_400regular = 2131820545;
        public static int node_modules_expogooglefonts_inter_500medium_inter_500medium = 2131820546;
        public static int node_modules_expogooglefonts_inter_600semibold_inter_600semibold = 2131820547;
        public static int node_modules_expogooglefonts_inter_700bold_inter_700bold = 2131820548;
        public static int node_modules_expogooglefonts_inter_800extrabold_inter_800extrabold = 2131820549;
        public static int node_modules_expogooglefonts_playfairdisplay_600semibold_italic_playfairdisplay_600semibold_italic = 2131820550;

        private raw() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427381;

        private integer() {
        }
    }

    public static final class drawable {
        public static int assets_logo = 2131230805;
        public static int assets_notificationicon = 2131230806;
        public static int ic_notification = 2131230925;
        public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131230957;
        public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131230958;
        public static int rn_edit_text_material = 2131230974;
        public static int splashscreen = 2131230975;
        public static int src_components_images_favoritesbanner = 2131230976;
        public static int src_components_images_importbanner = 2131230977;
        public static int src_components_images_tilelanguageen = 2131230978;
        public static int src_components_images_tilelanguageru = 2131230979;
        public static int src_components_images_tilelanguageuk = 2131230980;
        public static int src_components_images_tilepersonalization = 2131230981;
        public static int src_components_images_tileplayback = 2131230982;
        public static int src_components_images_tileprivacy = 2131230983;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131886109;
        public static int expo_splash_screen_resize_mode = 2131886220;
        public static int expo_splash_screen_status_bar_translucent = 2131886221;

        private string() {
        }
    }

    public static final class color {
        public static int activityBackground = 2131099675;
        public static int colorPrimary = 2131099700;
        public static int colorPrimaryDark = 2131099701;
        public static int iconBackground = 2131099758;
        public static int splashscreen_background = 2131100253;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951626;
        public static int ResetEditText = 2131951961;
        public static int Theme_App_SplashScreen = 2131952168;

        private style() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082691;
        public static int widgetprovider_barwidget = 2132082698;
        public static int widgetprovider_friendswidget = 2132082699;
        public static int widgetprovider_glasswidget = 2132082700;
        public static int widgetprovider_miniwidget = 2132082701;
        public static int widgetprovider_nowplayingwidget = 2132082702;
        public static int widgetprovider_quickactionswidget = 2132082703;
        public static int widgetprovider_vinylwidget = 2132082704;

        private xml() {
        }
    }
}
