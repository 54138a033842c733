package io.github.melneto.littlepainter;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_eraser = 0x7f07008f;
        public static int ic_flower = 0x7f070090;
        public static int ic_heart = 0x7f070091;
        public static int ic_hourglass = 0x7f070092;
        public static int ic_lock_hint = 0x7f070094;
        public static int ic_snowflake = 0x7f07009d;
        public static int ic_stamp_off = 0x7f07009e;
        public static int ic_star = 0x7f07009f;
        public static int ic_trash = 0x7f0700a0;
        public static int popup_background = 0x7f0700ea;
        public static int popup_item_selected = 0x7f0700eb;
        public static int seekbar_thumb = 0x7f0700ec;
        public static int swatch_selected_ring = 0x7f0700ed;
        public static int swatch_shape = 0x7f0700ee;

        private drawable() {}
    }

    public static final class id {
        public static int brushSizeSeekBar = 0x7f080065;
        public static int clearButton = 0x7f080077;
        public static int colorSwatch1 = 0x7f08007e;
        public static int colorSwatch2 = 0x7f08007f;
        public static int colorSwatch3 = 0x7f080080;
        public static int colorSwatch4 = 0x7f080081;
        public static int colorSwatch5 = 0x7f080082;
        public static int colorSwatch6 = 0x7f080083;
        public static int colorSwatch7 = 0x7f080084;
        public static int colorSwatch8 = 0x7f080085;
        public static int colorSwatchRow = 0x7f080086;
        public static int confirmPinInput = 0x7f080088;
        public static int eraserButton = 0x7f0800c2;
        public static int hiddenExitZone = 0x7f0800e1;
        public static int newPinInput = 0x7f080149;
        public static int nudge10 = 0x7f080152;
        public static int nudge15 = 0x7f080153;
        public static int nudge20 = 0x7f080154;
        public static int nudge30 = 0x7f080155;
        public static int nudgeOff = 0x7f080156;
        public static int nudgeRadioGroup = 0x7f080157;
        public static int paintCanvas = 0x7f08016d;
        public static int pickStampFlower = 0x7f080178;
        public static int pickStampHeart = 0x7f080179;
        public static int pickStampOff = 0x7f08017a;
        public static int pickStampSnowflake = 0x7f08017b;
        public static int pickStampStar = 0x7f08017c;
        public static int pinConfirm = 0x7f08017e;
        public static int pinEntry = 0x7f08017f;
        public static int pinInput = 0x7f080180;
        public static int rootContainer = 0x7f08018f;
        public static int saveButton = 0x7f080192;
        public static int screenTimeNudgeIcon = 0x7f080198;
        public static int setupExplanation = 0x7f0801ab;
        public static int setupTitle = 0x7f0801ac;
        public static int stampButton = 0x7f0801c7;
        public static int toolbar = 0x7f0801f7;

        private id() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f05005f;
        public static int palette_black = 0x7f0502f0;
        public static int palette_blue = 0x7f0502f1;
        public static int palette_brown = 0x7f0502f2;
        public static int palette_green = 0x7f0502f3;
        public static int palette_orange = 0x7f0502f4;
        public static int palette_purple = 0x7f0502f5;
        public static int palette_red = 0x7f0502f6;
        public static int palette_yellow = 0x7f0502f7;
        public static int paper_background = 0x7f0502f8;
        public static int toolbar_background = 0x7f05030d;

        private color() {}
    }

    public static final class dimen {
        public static int brush_width_default_px = 0x7f060052;
        public static int brush_width_max_px = 0x7f060053;
        public static int brush_width_min_px = 0x7f060054;
        public static int exit_hotzone_size = 0x7f060093;
        public static int toolbar_swatch_size = 0x7f06031f;

        private dimen() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int activity_pin_setup = 0x7f0b001d;
        public static int dialog_change_pin = 0x7f0b002e;
        public static int dialog_pin_entry = 0x7f0b002f;
        public static int dialog_settings = 0x7f0b0030;
        public static int popup_stamp_picker = 0x7f0b006c;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001c;
        public static int change_pin_confirm_hint = 0x7f0f002b;
        public static int change_pin_mismatch = 0x7f0f002c;
        public static int change_pin_new_hint = 0x7f0f002d;
        public static int change_pin_save = 0x7f0f002e;
        public static int change_pin_success = 0x7f0f002f;
        public static int change_pin_title = 0x7f0f0030;
        public static int exit_pin_cancel = 0x7f0f0037;
        public static int exit_pin_confirm = 0x7f0f0038;
        public static int exit_pin_incorrect = 0x7f0f0039;
        public static int exit_pin_locked = 0x7f0f003a;
        public static int exit_pin_title = 0x7f0f003b;
        public static int parent_menu_change_pin = 0x7f0f00a6;
        public static int parent_menu_exit = 0x7f0f00a7;
        public static int parent_menu_resume = 0x7f0f00a8;
        public static int parent_menu_settings = 0x7f0f00a9;
        public static int parent_menu_title = 0x7f0f00aa;
        public static int pin_hint = 0x7f0f00b0;
        public static int pin_setup_confirm_hint = 0x7f0f00b1;
        public static int pin_setup_enter_hint = 0x7f0f00b2;
        public static int pin_setup_explanation = 0x7f0f00b3;
        public static int pin_setup_save = 0x7f0f00b4;
        public static int pin_setup_title = 0x7f0f00b5;
        public static int screen_pinning_explainer = 0x7f0f00b6;
        public static int screen_pinning_open_settings = 0x7f0f00b7;
        public static int settings_close = 0x7f0f00bc;
        public static int settings_nudge_10 = 0x7f0f00bd;
        public static int settings_nudge_15 = 0x7f0f00be;
        public static int settings_nudge_20 = 0x7f0f00bf;
        public static int settings_nudge_30 = 0x7f0f00c0;
        public static int settings_nudge_label = 0x7f0f00c1;
        public static int settings_nudge_off = 0x7f0f00c2;
        public static int settings_title = 0x7f0f00c3;
        public static int snackbar_cleared = 0x7f0f00c6;
        public static int snackbar_undo = 0x7f0f00c7;
        public static int stamp_picker_flower = 0x7f0f00c8;
        public static int stamp_picker_heart = 0x7f0f00c9;
        public static int stamp_picker_off = 0x7f0f00ca;
        public static int stamp_picker_snowflake = 0x7f0f00cb;
        public static int stamp_picker_star = 0x7f0f00cc;
        public static int toolbar_brush_size = 0x7f0f00ce;
        public static int toolbar_clear = 0x7f0f00cf;
        public static int toolbar_color = 0x7f0f00d0;
        public static int toolbar_eraser = 0x7f0f00d1;
        public static int toolbar_stamp = 0x7f0f00d2;

        private string() {}
    }

    public static final class style {
        public static int Theme_LittlePainter = 0x7f100227;

        private style() {}
    }
}
