package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor;
        public static final int cardCornerRadius;
        public static final int cardElevation;
        public static final int cardMaxElevation;
        public static final int cardPreventCornerOverlap;
        public static final int cardUseCompatPadding;
        public static final int cardViewStyle;
        public static final int contentPadding;
        public static final int contentPaddingBottom;
        public static final int contentPaddingLeft;
        public static final int contentPaddingRight;
        public static final int contentPaddingTop;

        private attr() {
        }

        static {
            cardBackgroundColor = 2130903153;
            cardCornerRadius = 2130903154;
            cardElevation = 2130903155;
            cardMaxElevation = 2130903157;
            cardPreventCornerOverlap = 2130903158;
            cardUseCompatPadding = 2130903159;
            cardViewStyle = 2130903160;
            contentPadding = 2130903266;
            contentPaddingBottom = 2130903267;
            contentPaddingLeft = 2130903268;
            contentPaddingRight = 2130903269;
            contentPaddingTop = 2130903270;
        }

    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow;
        public static final int cardview_default_elevation;
        public static final int cardview_default_radius;

        private dimen() {
        }

        static {
            cardview_compat_inset_shadow = 2131099741;
            cardview_default_elevation = 2131099742;
            cardview_default_radius = 2131099743;
        }

    }

    public static final class style {
        public static final int Base_CardView;
        public static final int CardView;
        public static final int CardView_Dark;
        public static final int CardView_Light;

        private style() {
        }

        static {
            Base_CardView = 2131820557;
            CardView = 2131820761;
            CardView_Dark = 2131820762;
            CardView_Light = 2131820763;
        }

    }

    public static final class color {
        public static final int cardview_dark_background;
        public static final int cardview_light_background;
        public static final int cardview_shadow_end_color;
        public static final int cardview_shadow_start_color;

        private color() {
        }

        static {
            cardview_dark_background = 2131034163;
            cardview_light_background = 2131034164;
            cardview_shadow_end_color = 2131034165;
            cardview_shadow_start_color = 2131034166;
        }

    }

    public static final class styleable {
        public static final int CardView_android_minHeight;
        public static final int CardView_android_minWidth;
        public static final int CardView_cardBackgroundColor;
        public static final int CardView_cardCornerRadius;
        public static final int CardView_cardElevation;
        public static final int CardView_cardMaxElevation;
        public static final int CardView_cardPreventCornerOverlap;
        public static final int CardView_cardUseCompatPadding;
        public static final int CardView_contentPadding;
        public static final int CardView_contentPaddingBottom;
        public static final int CardView_contentPaddingLeft;
        public static final int CardView_contentPaddingRight;
        public static final int CardView_contentPaddingTop;
        public static final int[] CardView;

        private styleable() {
        }

        static {
            int[] attrs = new int[13];
            attrs[0] = 16843071;
            attrs[1] = 16843072;
            attrs[2] = 2130903153;
            attrs[3] = 2130903154;
            attrs[4] = 2130903155;
            attrs[5] = 2130903157;
            attrs[6] = 2130903158;
            attrs[7] = 2130903159;
            attrs[8] = 2130903266;
            attrs[9] = 2130903267;
            attrs[10] = 2130903268;
            attrs[11] = 2130903269;
            attrs[12] = 2130903270;
            CardView = attrs;
            CardView_android_minHeight = 1;
            CardView_android_minWidth = 0;
            CardView_cardBackgroundColor = 2;
            CardView_cardCornerRadius = 3;
            CardView_cardElevation = 4;
            CardView_cardMaxElevation = 5;
            CardView_cardPreventCornerOverlap = 6;
            CardView_cardUseCompatPadding = 7;
            CardView_contentPadding = 8;
            CardView_contentPaddingBottom = 9;
            CardView_contentPaddingLeft = 10;
            CardView_contentPaddingRight = 11;
            CardView_contentPaddingTop = 12;
        }

    }

}
