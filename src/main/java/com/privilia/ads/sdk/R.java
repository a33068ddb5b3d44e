package com.privilia.ads.sdk;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int translate_in_back = 2130771982;
        public static final int translate_in_go = 2130771983;
        public static final int translate_out_back = 2130771984;
        public static final int translate_out_go = 2130771985;

        private anim() {
        }
    }

    public static final class attr {
        public static final int ad_height = 2130837538;
        public static final int ad_size = 2130837539;
        public static final int ad_unitId = 2130837540;
        public static final int ad_width = 2130837541;

        private attr() {
        }
    }

    public static final class string {
        public static final int app_name = 2131361832;

        private string() {
        }
    }

    public static final class styleable {
        public static final int AdView_ad_height = 0;
        public static final int AdView_ad_size = 1;
        public static final int AdView_ad_unitId = 2;
        public static final int AdView_ad_width = 3;
        public static final int[] AdView = new int[]{2130837538, 2130837539, 2130837540, 2130837541};

        private styleable() {
        }
    }

    public static final class id {
        public static final int banner_size = 2131165255;
        public static final int native_11to4_size = 2131165421;
        public static final int native_16to9_size = 2131165422;
        public static final int native_1to1_size = 2131165423;
        public static final int native_2to1_size = 2131165424;
        public static final int native_3to2_size = 2131165429;
        public static final int native_4to3_size = 2131165430;
        public static final int native_size = 2131165432;

        private id() {
        }
    }
}
