package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130903046;
        public static final int cardCornerRadius = 2130903047;
        public static final int cardElevation = 2130903048;
        public static final int cardMaxElevation = 2130903049;
        public static final int cardPreventCornerOverlap = 2130903050;
        public static final int cardUseCompatPadding = 2130903051;
        public static final int cardViewStyle = 2130903052;
        public static final int contentPadding = 2130903058;
        public static final int contentPaddingBottom = 2130903059;
        public static final int contentPaddingLeft = 2130903060;
        public static final int contentPaddingRight = 2130903061;
        public static final int contentPaddingTop = 2130903062;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131034121;
        public static final int cardview_light_background = 2131034122;
        public static final int cardview_shadow_end_color = 2131034123;
        public static final int cardview_shadow_start_color = 2131034124;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131099652;
        public static final int cardview_default_elevation = 2131099653;
        public static final int cardview_default_radius = 2131099654;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131623937;
        public static final int CardView = 2131623938;
        public static final int CardView_Dark = 2131623939;
        public static final int CardView_Light = 2131623940;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        static {
            CardView = new int[]{16843071, 16843072, 2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903058, 2130903059, 2130903060, 2130903061, 2130903062};
        }

        private styleable() {
        }
    }
}
