package zw.cmf.wordconnect;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }
    public static final class drawable {
        private drawable() {}
        public static int cmf_cross              = 2131165272;
        public static int cmf_haven_cross        = 2131165273;
        public static int cmf_hv_cross_prev      = 2131165274;
        public static int cmf_hv_tile            = 2131165275;
        public static int cmf_hv_verse_prev      = 2131165276;
        public static int cmf_widget_bg          = 2131165277;
        public static int cmf_widget_rule        = 2131165278;
        public static int ic_launcher_background = 2131165287;
        public static int ic_launcher_foreground = 2131165288;
        public static int ic_stat_cmf            = 2131165289;
        public static int splash                 = 2131165304;
    }
    public static final class id {
        private id() {}
        public static int cmf_hv_cimg       = 2131230795;
        public static int cmf_hv_croot      = 2131230796;
        public static int cmf_hv_ref        = 2131230797;
        public static int cmf_hv_root       = 2131230798;
        public static int cmf_hv_text       = 2131230799;
        public static int cmf_w_cite        = 2131230800;
        public static int cmf_w_ref         = 2131230801;
        public static int cmf_w_root        = 2131230802;
        public static int cmf_w_text        = 2131230803;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main     = 2131427356;
        public static int cmf_hv_cross      = 2131427358;
        public static int cmf_hv_cross_prev = 2131427359;
        public static int cmf_hv_verse      = 2131427360;
        public static int cmf_hv_verse_prev = 2131427361;
        public static int cmf_widget        = 2131427362;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round      = 2131492866;
    }
    public static final class string {
        private string() {}
        public static int app_name                = 2131558428;
        public static int cmf_block_desc          = 2131558436;
        public static int cmf_hv_cross_desc       = 2131558437;
        public static int cmf_hv_cross_label      = 2131558438;
        public static int cmf_hv_daily_desc       = 2131558439;
        public static int cmf_hv_daily_label      = 2131558440;
        public static int cmf_hv_hourly_desc      = 2131558441;
        public static int cmf_hv_hourly_label     = 2131558442;
        public static int cmf_widget_daily_desc   = 2131558443;
        public static int cmf_widget_daily_label  = 2131558444;
        public static int cmf_widget_hourly_desc  = 2131558445;
        public static int cmf_widget_hourly_label = 2131558446;
        public static int custom_url_scheme       = 2131558447;
        public static int package_name            = 2131558449;
        public static int title_activity_main     = 2131558452;
    }
    public static final class style {
        private style() {}
        public static int AppTheme                   = 2131623941;
        public static int AppTheme_NoActionBar       = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }
    public static final class xml {
        private xml() {}
        public static int cmf_block_service = 2131755008;
        public static int cmf_hv_cross      = 2131755009;
        public static int cmf_hv_daily      = 2131755010;
        public static int cmf_hv_hourly     = 2131755011;
        public static int cmf_share_paths   = 2131755012;
        public static int cmf_widget_daily  = 2131755013;
        public static int cmf_widget_hourly = 2131755014;
        public static int config            = 2131755015;
        public static int file_paths        = 2131755016;
    }
}
