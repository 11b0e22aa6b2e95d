package com.renvivex.ui.imagepick;

public final class R {

    public static final class anim {
        public static final int cbs_application_loadres = 2131034122;
        public static final int cbs_slide_in_bottom = 2131034130;
        public static final int cbs_slide_in_left = 2131034131;
        public static final int cbs_slide_in_right = 2131034132;
        public static final int cbs_slide_out_bottom = 2131034133;
        public static final int cbs_slide_out_left = 2131034134;
        public static final int cbs_slide_out_right = 2131034135;
    }

    public static final class attr {
        public static final int layoutManager = 2130772049;
        public static final int reverseLayout = 2130772051;
        public static final int spanCount = 2130772050;
        public static final int stackFromEnd = 2130772052;
    }

    public static final class color {
        public static final int aliceblue = 2131558418;
        public static final int antiquewhite = 2131558419;
        public static final int aqua = 2131558420;
        public static final int aquamarine = 2131558421;
        public static final int azure = 2131558427;
        public static final int beige = 2131558434;
        public static final int bisque = 2131558435;
        public static final int black = 2131558436;
        public static final int blanchedalmond = 2131558437;
        public static final int blue = 2131558438;
        public static final int blueviolet = 2131558439;
        public static final int brown = 2131558446;
        public static final int burlywood = 2131558447;
        public static final int cadetblue = 2131558450;
        public static final int cbs_imagepick_bg_light_blue = 2131558400;
        public static final int cbs_imagepick_dialog_bg = 2131558401;
        public static final int cbs_imagepick_gray = 2131558402;
        public static final int cbs_imagepick_holo_blue_bright = 2131558403;
        public static final int cbs_imagepick_light_black = 2131558404;
        public static final int cbs_imagepick_light_black_ = 2131558405;
        public static final int cbs_imagepick_light_black_AA = 2131558406;
        public static final int cbs_imagepick_light_gray = 2131558407;
        public static final int cbs_imagepick_light_white_ = 2131558408;
        public static final int cbs_imagepick_menu_bg = 2131558409;
        public static final int cbs_imagepick_tab_bg = 2131558410;
        public static final int chartreuse = 2131558460;
        public static final int chocolate = 2131558461;
        public static final int coral = 2131558465;
        public static final int cornflowerblue = 2131558466;
        public static final int cornsilk = 2131558467;
        public static final int crimson = 2131558468;
        public static final int cyan = 2131558472;
        public static final int darkblue = 2131558473;
        public static final int darkcyan = 2131558474;
        public static final int darkgoldenrod = 2131558475;
        public static final int darkgray = 2131558476;
        public static final int darkgreen = 2131558477;
        public static final int darkgrey = 2131558478;
        public static final int darkkhaki = 2131558479;
        public static final int darkmagenta = 2131558480;
        public static final int darkolivegreen = 2131558481;
        public static final int darkorange = 2131558482;
        public static final int darkorchid = 2131558483;
        public static final int darkred = 2131558484;
        public static final int darksalmon = 2131558485;
        public static final int darkseagreen = 2131558486;
        public static final int darkslateblue = 2131558487;
        public static final int darkslategray = 2131558488;
        public static final int darkslategrey = 2131558489;
        public static final int darkturquoise = 2131558490;
        public static final int darkviolet = 2131558491;
        public static final int deeppink = 2131558492;
        public static final int deepskyblue = 2131558493;
        public static final int dimgray = 2131558507;
        public static final int dimgrey = 2131558508;
        public static final int dodgerblue = 2131558509;
        public static final int firebrick = 2131558512;
        public static final int floralwhite = 2131558513;
        public static final int forestgreen = 2131558520;
        public static final int fuchsia = 2131558521;
        public static final int gainsboro = 2131558522;
        public static final int ghostwhite = 2131558523;
        public static final int gold = 2131558524;
        public static final int goldenrod = 2131558525;
        public static final int gray = 2131558526;
        public static final int green = 2131558527;
        public static final int greenyellow = 2131558528;
        public static final int grey = 2131558529;
        public static final int halftrans = 2131558530;
        public static final int honeydew = 2131558535;
        public static final int hotpink = 2131558536;
        public static final int indianred = 2131558537;
        public static final int indigo = 2131558538;
        public static final int ivory = 2131558539;
        public static final int khaki = 2131558540;
        public static final int lavender = 2131558541;
        public static final int lavenderblush = 2131558542;
        public static final int lawngreen = 2131558543;
        public static final int lemonchiffon = 2131558544;
        public static final int lightblue = 2131558545;
        public static final int lightcoral = 2131558546;
        public static final int lightcyan = 2131558547;
        public static final int lightgoldenrodyellow = 2131558548;
        public static final int lightgray = 2131558549;
        public static final int lightgreen = 2131558550;
        public static final int lightgrey = 2131558551;
        public static final int lightpink = 2131558552;
        public static final int lightsalmon = 2131558553;
        public static final int lightseagreen = 2131558554;
        public static final int lightskyblue = 2131558555;
        public static final int lightslategray = 2131558556;
        public static final int lightslategrey = 2131558557;
        public static final int lightsteelblue = 2131558558;
        public static final int lightyellow = 2131558559;
        public static final int lime = 2131558560;
        public static final int limegreen = 2131558561;
        public static final int linen = 2131558562;
        public static final int magenta = 2131558563;
        public static final int maroon = 2131558564;
        public static final int mediumaquamarine = 2131558577;
        public static final int mediumblue = 2131558578;
        public static final int mediumorchid = 2131558579;
        public static final int mediumpurple = 2131558580;
        public static final int mediumseagreen = 2131558581;
        public static final int mediumslateblue = 2131558582;
        public static final int mediumspringgreen = 2131558583;
        public static final int mediumturquoise = 2131558584;
        public static final int mediumvioletred = 2131558585;
        public static final int midnightblue = 2131558586;
        public static final int mintcream = 2131558587;
        public static final int mistyrose = 2131558588;
        public static final int moccasin = 2131558589;
        public static final int navajowhite = 2131558590;
        public static final int navy = 2131558591;
        public static final int oldlace = 2131558592;
        public static final int olive = 2131558593;
        public static final int olivedrab = 2131558594;
        public static final int orange = 2131558595;
        public static final int orangered = 2131558596;
        public static final int orchid = 2131558597;
        public static final int palegoldenrod = 2131558598;
        public static final int palegreen = 2131558599;
        public static final int paleturquoise = 2131558600;
        public static final int palevioletred = 2131558601;
        public static final int papayawhip = 2131558602;
        public static final int peachpuff = 2131558603;
        public static final int peru = 2131558604;
        public static final int pink = 2131558605;
        public static final int plum = 2131558606;
        public static final int powderblue = 2131558607;
        public static final int purple = 2131558616;
        public static final int red = 2131558617;
        public static final int rosybrown = 2131558620;
        public static final int royalblue = 2131558621;
        public static final int saddlebrown = 2131558622;
        public static final int salmon = 2131558623;
        public static final int sandybrown = 2131558624;
        public static final int seagreen = 2131558625;
        public static final int seashell = 2131558626;
        public static final int sienna = 2131558631;
        public static final int silver = 2131558632;
        public static final int skyblue = 2131558633;
        public static final int slateblue = 2131558634;
        public static final int slategray = 2131558635;
        public static final int slategrey = 2131558636;
        public static final int snow = 2131558637;
        public static final int springgreen = 2131558638;
        public static final int steelblue = 2131558639;
        public static final int tan = 2131558644;
        public static final int teal = 2131558645;
        public static final int thistle = 2131558646;
        public static final int tomato = 2131558647;
        public static final int transparent = 2131558648;
        public static final int turquoise = 2131558649;
        public static final int violet = 2131558671;
        public static final int wheat = 2131558672;
        public static final int white = 2131558673;
        public static final int whitesmoke = 2131558674;
        public static final int yellow = 2131558675;
    }

    public static final class dimen {
        public static final int cbs_imagepick_activity_horizontal_margin = 2131361812;
        public static final int cbs_imagepick_activity_vertical_margin = 2131361874;
        public static final int cbs_imagepick_photo_height = 2131361793;
        public static final int cbs_imagepick_photo_width = 2131361794;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131361880;
    }

    public static final class drawable {
        public static final int cbs_dialogfragment_background = 2130837611;
        public static final int cbs_imagepick_btn = 2130837619;
        public static final int cbs_imagepick_btn_hover = 2130837620;
        public static final int cbs_imagepick_btn_sel = 2130837621;
        public static final int cbs_imagepick_checkbox_selected = 2130837622;
        public static final int cbs_imagepick_checkbox_up = 2130837623;
        public static final int cbs_imagepick_light_black_ = 2130837741;
        public static final int cbs_imagepick_no_media = 2130837624;
        public static final int cbs_imagepick_on_focus_checkbox = 2130837625;
        public static final int cbs_imagepick_top_bar = 2130837626;
    }

    public static final class id {
        public static final int cbs_imagepick_bottomcontainer = 2131624283;
        public static final int cbs_imagepick_check = 2131624287;
        public static final int cbs_imagepick_image = 2131624286;
        public static final int cbs_imagepick_item = 2131624285;
        public static final int cbs_imagepick_noimage = 2131624282;
        public static final int cbs_imagepick_recyclerview = 2131624281;
        public static final int cbs_imagepick_submit = 2131624284;
        public static final int cbs_imagepick_tag1 = 2131623941;
        public static final int item_touch_helper_previous_elevation = 2131623943;
    }

    public static final class layout {
        public static final int cbs_application_loadres = 2130968633;
        public static final int cbs_imagepick_gallery = 2130968646;
        public static final int cbs_imagepick_gallery_item = 2130968647;
    }

    public static final class string {
        public static final int imagepick_btn_ok = 2131165302;
        public static final int imagepick_btn_pick = 2131165303;
        public static final int imagepick_btn_pick_mul = 2131165304;
    }

    public static final class style {
        public static final int MyDialogFrame = 2131427516;
        public static final int cbs_imagepick_AppBaseTheme = 2131427332;
        public static final int cbs_imagepick_AppTheme = 2131427333;
        public static final int imagepick_btn = 2131427334;
        public static final int imagepick_title_bar = 2131427335;
    }

    public static final class styleable {
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 1;
        public static final int RecyclerView_reverseLayout = 3;
        public static final int RecyclerView_spanCount = 2;
        public static final int RecyclerView_stackFromEnd = 4;
        public static final int[] RecyclerView = {16842948, 2130772049, 2130772050, 2130772051, 2130772052};
    }
}
