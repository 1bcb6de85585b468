package com.selsavik.androidstdlib;

public final class R {
    public static final class attr {
        public static final int kwWindowContentOverlay = 2130772067;
        public static final int kwWindowMinWidthMajor = 2130772065;
        public static final int kwWindowMinWidthMinor = 2130772066;
    }
    public static final class color {
        public static final int black = 2131099659;
        public static final int holo_blue_light = 2131099657;
        public static final int white = 2131099658;
        public static final int white_transparent = 2131099660;
    }
    public static final class dimen {
        public static final int convert_factor = 2131165202;
        public static final int kw_dialog_divider = 2131165201;
    }
    public static final class drawable {
        public static final int item_background = 2130837618;
        public static final int list_focused = 2130837619;
        public static final int list_longpressed = 2130837620;
        public static final int list_pressed = 2130837621;
        public static final int list_selector_background_transition = 2130837622;
        public static final int list_selector_disabled = 2130837623;
    }
    public static final class id {
        public static final int buttonPanel = 2130968630;
        public static final int contentPanel = 2130968641;
        public static final int customPanel = 2130968640;
        public static final int dialog_input = 2130968643;
        public static final int dialog_progress = 2130968644;
        public static final int divider_hor = 2130968631;
        public static final int divider_ver_one = 2130968632;
        public static final int divider_ver_two = 2130968633;
        public static final int icon = 2130968637;
        public static final int message = 2130968642;
        public static final int parentPanel = 2130968634;
        public static final int scrollView = 2130968639;
        public static final int titleDivider = 2130968638;
        public static final int title_template = 2130968636;
        public static final int topPanel = 2130968635;
    }
    public static final class layout {
        public static final int kw_button_panel = 2130903065;
        public static final int kw_dialog = 2130903066;
        public static final int kw_dialog_content = 2130903067;
    }
    public static final class plurals {
        public static final int days_until = 2131427332;
        public static final int hours_ago = 2131427328;
        public static final int hours_until = 2131427330;
        public static final int minutes_ago = 2131427329;
        public static final int minutes_until = 2131427331;
    }
    public static final class string {
        public static final int distance_kilometer = 2131296276;
        public static final int distance_kilometer_short = 2131296277;
        public static final int distance_meter = 2131296274;
        public static final int distance_meter_short = 2131296275;
        public static final int just_now = 2131296271;
        public static final int month_april = 2131296281;
        public static final int month_august = 2131296285;
        public static final int month_december = 2131296289;
        public static final int month_february = 2131296279;
        public static final int month_january = 2131296278;
        public static final int month_july = 2131296284;
        public static final int month_june = 2131296283;
        public static final int month_march = 2131296280;
        public static final int month_may = 2131296282;
        public static final int month_november = 2131296288;
        public static final int month_october = 2131296287;
        public static final int month_september = 2131296286;
        public static final int no_activity = 2131296290;
        public static final int today = 2131296272;
        public static final int yesterday = 2131296273;
    }
    public static final class style {
        public static final int KW__DialogButton = 2131361882;
        public static final int KW__DialogInput = 2131361881;
        public static final int KW__DialogText = 2131361886;
        public static final int KW__DialogTitle = 2131361885;
        public static final int KW__HorizontalDivider = 2131361884;
        public static final int KW__VerticalDivider = 2131361883;
    }
    public static final class styleable {
        public static final int[] KwDialogTheme = { 2130772065, 2130772066, 2130772067 };
        public static final int KwDialogTheme_kwWindowContentOverlay = 2;
        public static final int KwDialogTheme_kwWindowMinWidthMajor = 0;
        public static final int KwDialogTheme_kwWindowMinWidthMinor = 1;
    }
}
