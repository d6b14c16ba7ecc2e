/*
 * Holds 781 named int ids as public static final fields. Callers read them as ResourceIds.name
 * without an instance, and no field changes once set. The fields run in case-sensitive text order
 * of their names, and the values count up by one per field in that same order, so no two fields
 * share a value. Most fields get their value where they are declared, which makes them
 * compile-time constants that the compiler copies into any code reading them. Thirty are declared
 * without a value and get it from the static block at the end, so code reads those from this class
 * at runtime, after the class has been initialized.
 */
package com.tellanix.uim;

/**
 * Every member is static, so nothing here needs an object. The only code is the static
 * initializer, which runs once when the class is first initialized and completes the thirty blank
 * fields.
 */
public final class ResourceIds {
    /**
     * Base of the count: a field's value is 2131296256 plus the number of fields declared above
     * it, so CTRL is 2131296257 and Digit00, two fields below, is 2131296258. Names starting with
     * capitals come first because text order compares character codes, and 'A' to 'Z' sit below
     * 'a' to 'z'.
     */
    public static final int ALT = 2131296256;
    public static final int CTRL = 2131296257;
    /**
     * Digit00 sits ahead of Digit1 because '0' is below '1'. Digitn is 2131296258 + n for n from 1
     * to 9, e.g. Digit5 = 2131296263. DigitHash (2131296268) and DigitStar (2131296269) land after
     * Digit9 because 'H' and 'S' have higher codes than '9'.
     */
    public static final int Digit00 = 2131296258;
    public static final int Digit1 = 2131296259;
    public static final int Digit2 = 2131296260;
    public static final int Digit3 = 2131296261;
    public static final int Digit4 = 2131296262;
    public static final int Digit5 = 2131296263;
    public static final int Digit6 = 2131296264;
    public static final int Digit7 = 2131296265;
    public static final int Digit8 = 2131296266;
    public static final int Digit9 = 2131296267;
    public static final int DigitHash = 2131296268;
    public static final int DigitStar = 2131296269;
    public static final int FUNCTION = 2131296270;
    public static final int META = 2131296271;
    public static final int SHIFT = 2131296272;
    public static final int SYM = 2131296273;
    /**
     * The capitals end with SYM at 2131296273, and the lowercase names continue at 2131296274 with
     * no gap, so the whole table is one unbroken run.
     */
    public static final int accessibility_action_clickable_span = 2131296274;
    /**
     * The numbered suffixes follow text order, not numeric order: _0, _1, then _10 to _19, then
     * _2, _20 and so on. A suffix therefore cannot be added to _0's 2131296275 to get a value. For
     * example, _2 is 2131296287, twelve above _0, and _9 is 2131296306, the last of the run.
     */
    public static final int accessibility_custom_action_0 = 2131296275;
    public static final int accessibility_custom_action_1 = 2131296276;
    public static final int accessibility_custom_action_10 = 2131296277;
    public static final int accessibility_custom_action_11 = 2131296278;
    public static final int accessibility_custom_action_12 = 2131296279;
    public static final int accessibility_custom_action_13 = 2131296280;
    public static final int accessibility_custom_action_14 = 2131296281;
    public static final int accessibility_custom_action_15 = 2131296282;
    public static final int accessibility_custom_action_16 = 2131296283;
    public static final int accessibility_custom_action_17 = 2131296284;
    public static final int accessibility_custom_action_18 = 2131296285;
    public static final int accessibility_custom_action_19 = 2131296286;
    public static final int accessibility_custom_action_2 = 2131296287;
    public static final int accessibility_custom_action_20 = 2131296288;
    public static final int accessibility_custom_action_21 = 2131296289;
    public static final int accessibility_custom_action_22 = 2131296290;
    public static final int accessibility_custom_action_23 = 2131296291;
    public static final int accessibility_custom_action_24 = 2131296292;
    public static final int accessibility_custom_action_25 = 2131296293;
    public static final int accessibility_custom_action_26 = 2131296294;
    public static final int accessibility_custom_action_27 = 2131296295;
    public static final int accessibility_custom_action_28 = 2131296296;
    public static final int accessibility_custom_action_29 = 2131296297;
    public static final int accessibility_custom_action_3 = 2131296298;
    public static final int accessibility_custom_action_30 = 2131296299;
    public static final int accessibility_custom_action_31 = 2131296300;
    public static final int accessibility_custom_action_4 = 2131296301;
    public static final int accessibility_custom_action_5 = 2131296302;
    public static final int accessibility_custom_action_6 = 2131296303;
    public static final int accessibility_custom_action_7 = 2131296304;
    public static final int accessibility_custom_action_8 = 2131296305;
    public static final int accessibility_custom_action_9 = 2131296306;
    /**
     * action0 comes before every action_ name because '0' (48) has a lower code than '_' (95). For
     * the same reason, actions further down follows action_text, since 's' (115) is above '_'.
     */
    public static final int action0 = 2131296307;
    public static final int action_add = 2131296308;
    public static final int action_add_friend = 2131296309;
    public static final int action_bar = 2131296310;
    public static final int action_bar_activity_content = 2131296311;
    public static final int action_bar_container = 2131296312;
    public static final int action_bar_root = 2131296313;
    public static final int action_bar_spinner = 2131296314;
    public static final int action_bar_subtitle = 2131296315;
    public static final int action_bar_title = 2131296316;
    public static final int action_call = 2131296317;
    /**
     * Declared blank; the static block assigns 2131296318, the slot between action_call
     * (2131296317) and action_container (2131296319), so it keeps the one-per-field count. Because
     * it is not a constant variable, it cannot be a switch case label or an annotation element
     * value, while the inline neighbours can.
     */
    public static final int action_cancel;
    public static final int action_container = 2131296319;
    public static final int action_context_bar = 2131296320;
    public static final int action_delete = 2131296321;
    public static final int action_divider = 2131296322;
    public static final int action_edit = 2131296323;
    public static final int action_image = 2131296324;
    public static final int action_logout = 2131296325;
    public static final int action_menu_divider = 2131296326;
    public static final int action_menu_presenter = 2131296327;
    public static final int action_mode_bar = 2131296328;
    public static final int action_mode_bar_stub = 2131296329;
    public static final int action_mode_close_button = 2131296330;
    public static final int action_more = 2131296331;
    public static final int action_save = 2131296332;
    public static final int action_scan = 2131296333;
    public static final int action_search = 2131296334;
    public static final int action_text = 2131296335;
    public static final int actions = 2131296336;
    public static final int activity_chooser_view_content = 2131296337;
    public static final int add = 2131296338;
    public static final int adjust_height = 2131296339;
    public static final int adjust_width = 2131296340;
    public static final int alertTitle = 2131296341;
    public static final int all = 2131296342;
    public static final int allow_add_friend = 2131296343;
    public static final int allow_invite = 2131296344;
    public static final int always = 2131296345;
    public static final int app_bar_layout = 2131296346;
    public static final int app_permissions = 2131296347;
    /**
     * Assigned 2131296348 in the static block, one above app_permissions. Code that reads arrow
     * loads the field at runtime, so a changed value here reaches callers compiled earlier. A
     * changed inline constant such as async does not, because its number was copied into those
     * callers when they were compiled.
     */
    public static final int arrow;
    public static final int async = 2131296349;
    /**
     * Gets 2131296350 from the static block, between async (2131296349) and auto (2131296351).
     * Reading it from another class makes the JVM run this class's static initializer first if it
     * has not run yet. Reading an inline constant like auto does not, because the number is
     * already in the caller.
     */
    public static final int audio_player;
    public static final int auto = 2131296351;
    public static final int auto_accept = 2131296352;
    public static final int avatar = 2131296353;
    public static final int back = 2131296354;
    public static final int backward = 2131296355;
    public static final int barrier = 2131296356;
    public static final int bb_menu_advertising = 2131296357;
    public static final int bb_menu_announcement = 2131296358;
    public static final int bb_menu_bulletin = 2131296359;
    public static final int bb_menu_call_record = 2131296360;
    public static final int bb_menu_chat = 2131296361;
    public static final int bb_menu_contact = 2131296362;
    public static final int bb_menu_coolphone = 2131296363;
    public static final int bb_menu_dial = 2131296364;
    public static final int bb_menu_dreamgem = 2131296365;
    public static final int bb_menu_login = 2131296366;
    public static final int bb_menu_more = 2131296367;
    public static final int bb_menu_plan = 2131296368;
    public static final int bb_menu_purchase = 2131296369;
    public static final int beginning = 2131296370;
    public static final int black_list = 2131296371;
    public static final int blocking = 2131296372;
    public static final int both = 2131296373;
    public static final int bottom = 2131296374;
    public static final int bottom_center = 2131296375;
    /**
     * btnCancel and btnSubmit precede every btn_ name because uppercase 'C' and 'S' have lower
     * codes than '_'.
     */
    public static final int btnCancel = 2131296376;
    public static final int btnSubmit = 2131296377;
    public static final int btn_accept = 2131296378;
    public static final int btn_add_file = 2131296379;
    public static final int btn_add_file_limited = 2131296380;
    public static final int btn_allow = 2131296381;
    public static final int btn_allow_camera = 2131296382;
    public static final int btn_allow_mic = 2131296383;
    public static final int btn_audio = 2131296384;
    public static final int btn_back = 2131296385;
    public static final int btn_cancel = 2131296386;
    public static final int btn_cancel_knocks = 2131296387;
    public static final int btn_commit = 2131296388;
    public static final int btn_confirm = 2131296389;
    public static final int btn_continue = 2131296390;
    public static final int btn_done = 2131296391;
    public static final int btn_eight = 2131296392;
    public static final int btn_five = 2131296393;
    public static final int btn_four = 2131296394;
    public static final int btn_gallery = 2131296395;
    public static final int btn_hangup = 2131296396;
    public static final int btn_invite = 2131296397;
    /**
     * Filled with 2131296398 by the static block, between btn_invite (2131296397) and btn_logout
     * (2131296399). Until that assignment runs, the field holds the default 0. Another class could
     * only see that 0 if it read btn_login during a cycle of class initialization that reaches
     * back into this class.
     */
    public static final int btn_login;
    public static final int btn_logout = 2131296399;
    public static final int btn_loud = 2131296400;
    public static final int btn_messenger = 2131296401;
    public static final int btn_mic = 2131296402;
    public static final int btn_mic_limited = 2131296403;
    public static final int btn_mute = 2131296404;
    public static final int btn_nav_block = 2131296405;
    public static final int btn_nav_call = 2131296406;
    public static final int btn_nav_delete = 2131296407;
    public static final int btn_nav_invite = 2131296408;
    public static final int btn_nav_leave = 2131296409;
    public static final int btn_nav_member = 2131296410;
    public static final int btn_nav_mute = 2131296411;
    public static final int btn_nav_setting = 2131296412;
    public static final int btn_nine = 2131296413;
    public static final int btn_nothing = 2131296414;
    public static final int btn_one = 2131296415;
    public static final int btn_phonecall = 2131296416;
    public static final int btn_photo = 2131296417;
    public static final int btn_radio = 2131296418;
    public static final int btn_record = 2131296419;
    public static final int btn_reject = 2131296420;
    public static final int btn_resend = 2131296421;
    public static final int btn_scroll_down = 2131296422;
    public static final int btn_scroll_unread_message = 2131296423;
    public static final int btn_search = 2131296424;
    public static final int btn_selector_action = 2131296425;
    public static final int btn_selector_cancel = 2131296426;
    public static final int btn_send = 2131296427;
    public static final int btn_send_limited = 2131296428;
    public static final int btn_seven = 2131296429;
    /**
     * Assigned 2131296430 later, between btn_seven (2131296429) and btn_six (2131296431). 'sig'
     * sorts after 'sev' and before 'six', so text order places the name between those two.
     */
    public static final int btn_sign_up;
    public static final int btn_six = 2131296431;
    public static final int btn_status = 2131296432;
    public static final int btn_stickers = 2131296433;
    public static final int btn_stickers_limited = 2131296434;
    public static final int btn_switch = 2131296435;
    public static final int btn_three = 2131296436;
    public static final int btn_timer = 2131296437;
    public static final int btn_toolbar_home = 2131296438;
    public static final int btn_two = 2131296439;
    public static final int btn_video = 2131296440;
    public static final int btn_videocall = 2131296441;
    public static final int btn_zero = 2131296442;
    public static final int bubblelayout_more = 2131296443;
    public static final int buttonPanel = 2131296444;
    public static final int button_attachment_preview_delete = 2131296445;
    public static final int camera = 2131296446;
    public static final int camera_layout = 2131296447;
    public static final int cancel_action = 2131296448;
    public static final int cancel_button = 2131296449;
    public static final int captureButton = 2131296450;
    public static final int center = 2131296451;
    public static final int center_horizontal = 2131296452;
    public static final int center_vertical = 2131296453;
    public static final int chains = 2131296454;
    public static final int chat_bubble = 2131296455;
    public static final int chat_content = 2131296456;
    public static final int chat_menu_more = 2131296457;
    public static final int chat_recycler_view = 2131296458;
    public static final int chatlist_addfriends = 2131296459;
    public static final int chatlist_addgroup = 2131296460;
    public static final int chatlist_scan = 2131296461;
    public static final int check = 2131296462;
    public static final int checkbox = 2131296463;
    public static final int checked = 2131296464;
    public static final int chip = 2131296465;
    public static final int chip_group = 2131296466;
    public static final int chronometer = 2131296467;
    public static final int circular = 2131296468;
    public static final int clear_text = 2131296469;
    public static final int clip_horizontal = 2131296470;
    public static final int clip_vertical = 2131296471;
    /**
     * code_1 to code_4 follow both text and numeric order, so code_n is 2131296471 + n; code_4 is
     * 2131296475.
     */
    public static final int code_1 = 2131296472;
    public static final int code_2 = 2131296473;
    public static final int code_3 = 2131296474;
    public static final int code_4 = 2131296475;
    public static final int collapseActionView = 2131296476;
    public static final int confirm_button = 2131296477;
    public static final int container = 2131296478;
    public static final int content = 2131296479;
    public static final int contentFrame = 2131296480;
    public static final int contentPanel = 2131296481;
    public static final int content_container = 2131296482;
    public static final int content_slide_up_view = 2131296483;
    public static final int continuous = 2131296484;
    public static final int coordinator = 2131296485;
    public static final int custom = 2131296486;
    public static final int customPanel = 2131296487;
    public static final int cut = 2131296488;
    public static final int dark = 2131296489;
    public static final int date_picker_actions = 2131296490;
    public static final int date_picker_calendar_days = 2131296491;
    public static final int date_picker_calendar_days_header = 2131296492;
    public static final int date_picker_calendar_view_frame = 2131296493;
    public static final int date_picker_header = 2131296494;
    public static final int date_picker_header_title = 2131296495;
    public static final int day = 2131296496;
    public static final int decor_content_parent = 2131296497;
    public static final int default_activity_button = 2131296498;
    public static final int delete_icon = 2131296499;
    public static final int design_bottom_sheet = 2131296500;
    public static final int design_menu_item_action_area = 2131296501;
    public static final int design_menu_item_action_area_stub = 2131296502;
    public static final int design_menu_item_text = 2131296503;
    public static final int design_navigation_view = 2131296504;
    public static final int dialog_button = 2131296505;
    public static final int dialog_name = 2131296506;
    public static final int dialog_swipeLayout = 2131296507;
    public static final int dim = 2131296508;
    public static final int dim_limited = 2131296509;
    public static final int dimensions = 2131296510;
    public static final int direct = 2131296511;
    public static final int disableHome = 2131296512;
    public static final int divider = 2131296513;
    public static final int dont = 2131296514;
    public static final int dynamic = 2131296515;
    public static final int edit_query = 2131296516;
    public static final int editor = 2131296517;
    public static final int editor_layout = 2131296518;
    public static final int editor_layout_limited = 2131296519;
    public static final int editor_limited = 2131296520;
    /**
     * Assigned 2131296521 in the static block, one above editor_limited. An expression such as
     * empty + 1 is not a constant expression, so the compiler cannot fold it or use it where a
     * constant is required, unlike end + 1.
     */
    public static final int empty;
    public static final int end = 2131296522;
    public static final int end_padder = 2131296523;
    public static final int enterAlways = 2131296524;
    public static final int enterAlwaysCollapsed = 2131296525;
    public static final int enter_friends_id = 2131296526;
    public static final int exitUntilCollapsed = 2131296527;
    public static final int expand_activities_button = 2131296528;
    public static final int expanded_menu = 2131296529;
    public static final int export = 2131296530;
    public static final int facingButton = 2131296531;
    public static final int fade = 2131296532;
    public static final int favorite = 2131296533;
    public static final int field_call = 2131296534;
    public static final int field_id = 2131296535;
    public static final int fill = 2131296536;
    public static final int fill_horizontal = 2131296537;
    public static final int fill_parent = 2131296538;
    public static final int fill_vertical = 2131296539;
    public static final int filled = 2131296540;
    public static final int filter_chip = 2131296541;
    public static final int first_image = 2131296542;
    public static final int fitToContents = 2131296543;
    public static final int fixed = 2131296544;
    public static final int fl_content = 2131296545;
    public static final int flashButton = 2131296546;
    public static final int focusMarkerContainer = 2131296547;
    public static final int folder_list = 2131296548;
    public static final int font_size = 2131296549;
    public static final int font_size_layout = 2131296550;
    public static final int forbids_talking = 2131296551;
    public static final int forever = 2131296552;
    public static final int forward = 2131296553;
    public static final int front = 2131296554;
    public static final int ghost_view = 2131296555;
    public static final int glide_custom_view_target_tag = 2131296556;
    public static final int gone = 2131296557;
    public static final int grid_stickers = 2131296558;
    public static final int group_divider = 2131296559;
    public static final int groups = 2131296560;
    public static final int guideline_bottom = 2131296561;
    public static final int guideline_btns_bottom = 2131296562;
    public static final int guideline_center = 2131296563;
    public static final int guideline_horizontal = 2131296564;
    public static final int guideline_horizontal_center = 2131296565;
    public static final int guideline_horizontal_top = 2131296566;
    public static final int guideline_left = 2131296567;
    public static final int guideline_localend = 2131296568;
    public static final int guideline_localstart = 2131296569;
    public static final int guideline_main_left = 2131296570;
    public static final int guideline_main_right = 2131296571;
    public static final int guideline_right = 2131296572;
    public static final int guideline_splite = 2131296573;
    public static final int guideline_top = 2131296574;
    public static final int guideline_vertical = 2131296575;
    public static final int guideline_vertical_center = 2131296576;
    public static final int header = 2131296577;
    public static final int hideable = 2131296578;
    public static final int highest = 2131296579;
    public static final int home = 2131296580;
    public static final int homeAsUp = 2131296581;
    public static final int horizontal = 2131296582;
    public static final int hour = 2131296583;
    /**
     * The static block gives it 2131296584. i_agree sorts before icon because '_' (95) is below
     * 'c' (99), and after hour because 'i' is above 'h'.
     */
    public static final int i_agree;
    public static final int icon = 2131296585;
    public static final int icon_group = 2131296586;
    public static final int icon_only = 2131296587;
    public static final int icon_qr = 2131296588;
    public static final int id_ll_ok = 2131296589;
    public static final int id_ll_root = 2131296590;
    public static final int id_titleBar = 2131296591;
    public static final int ifRoom = 2131296592;
    public static final int image = 2131296593;
    public static final int image_attachment_preview = 2131296594;
    public static final int image_dialog_icon = 2131296595;
    public static final int image_num = 2131296596;
    public static final int image_view = 2131296597;
    public static final int image_view_crop = 2131296598;
    public static final int image_view_state_aspect_ratio = 2131296599;
    public static final int image_view_state_rotate = 2131296600;
    public static final int image_view_state_scale = 2131296601;
    public static final int img_call = 2131296602;
    public static final int img_editor = 2131296603;
    public static final int info = 2131296604;
    public static final int info_layout = 2131296605;
    public static final int input_extension = 2131296606;
    public static final int invalid_code = 2131296607;
    public static final int invisible = 2131296608;
    public static final int italic = 2131296609;
    public static final int item_touch_helper_previous_elevation = 2131296610;
    public static final int iv_avatar = 2131296611;
    public static final int iv_delete = 2131296612;
    public static final int iv_dot = 2131296613;
    public static final int iv_photo = 2131296614;
    public static final int iv_picture = 2131296615;
    public static final int iv_play = 2131296616;
    public static final int key_domain_id = 2131296617;
    public static final int labeled = 2131296618;
    public static final int largeLabel = 2131296619;
    public static final int lay_down = 2131296620;
    public static final int layout = 2131296621;
    /**
     * Set to 2131296622 in the static block. Offset check: it is the 367th field, so 2131296256 +
     * 366 = 2131296622, the same count the inline fields follow.
     */
    public static final int layout_activity_root;
    public static final int layout_aspect_ratio = 2131296623;
    public static final int layout_chat_audiorecord = 2131296624;
    public static final int layout_chat_control = 2131296625;
    public static final int layout_chat_mediafile = 2131296626;
    public static final int layout_chat_message_container = 2131296627;
    public static final int layout_chat_stickers = 2131296628;
    public static final int layout_content = 2131296629;
    public static final int layout_knock_item = 2131296630;
    public static final int layout_knocks = 2131296631;
    /**
     * Receives 2131296632 from the static block, ten above layout_activity_root. The nine names
     * from layout_aspect_ratio to layout_knocks take 2131296623 to 2131296631 between them.
     */
    public static final int layout_root;
    public static final int layout_rotate_wheel = 2131296633;
    public static final int layout_scale_wheel = 2131296634;
    public static final int layout_selector = 2131296635;
    public static final int lazy = 2131296636;
    public static final int left = 2131296637;
    public static final int leftDrawer = 2131296638;
    public static final int left_back = 2131296639;
    public static final int left_center = 2131296640;
    public static final int light = 2131296641;
    public static final int line1 = 2131296642;
    public static final int line3 = 2131296643;
    public static final int link_terms_of_service = 2131296644;
    public static final int list = 2131296645;
    public static final int listMode = 2131296646;
    /**
     * Assigned 2131296647 in the static block. It follows listMode because 'M' (77) is below '_'
     * (95), which is also why listMode, not list_contact, comes right after list.
     */
    public static final int list_contact;
    public static final int list_item = 2131296648;
    public static final int ll_check = 2131296649;
    public static final int ll_root = 2131296650;
    public static final int loading = 2131296651;
    public static final int login_enter_account = 2131296652;
    public static final int login_enter_confirm = 2131296653;
    public static final int login_enter_email = 2131296654;
    /**
     * Gets 2131296655 from the static block, and login_enter_password two lines down gets
     * 2131296657. The inline login_enter_name holds 2131296656 between them. A blank final field
     * can be assigned only in the block, and a second assignment to it anywhere would be a compile
     * error.
     */
    public static final int login_enter_id;
    public static final int login_enter_name = 2131296656;
    /**
     * Filled with 2131296657 by the static block. A String concatenation such as "id=" +
     * login_enter_password is therefore built at runtime. The same expression with
     * login_enter_name folds into one literal at compile time.
     */
    public static final int login_enter_password;
    public static final int login_icon = 2131296658;
    public static final int login_icon_circle = 2131296659;
    public static final int login_icon_spin_arrow = 2131296660;
    public static final int login_layout = 2131296661;
    /**
     * Assigned 2131296662 by the static block, the last of the login_ names before longImg
     * (2131296663). 'login_' sorts before 'longImg' because 'g' is below 'n' at the third letter.
     */
    public static final int login_terms_check_layout;
    public static final int longImg = 2131296663;
    public static final int lowest = 2131296664;
    public static final int mask = 2131296665;
    public static final int mask_stickers = 2131296666;
    public static final int masked = 2131296667;
    public static final int match_parent = 2131296668;
    /**
     * Text order, not size, sets these four: max1080p (2131296669), max2160p (2131296670), max480p
     * (2131296671) and max720p (2131296672), since '1' < '2' < '4' < '7'.
     */
    public static final int max1080p = 2131296669;
    public static final int max2160p = 2131296670;
    public static final int max480p = 2131296671;
    public static final int max720p = 2131296672;
    public static final int md_buttonDefaultNegative = 2131296673;
    public static final int md_buttonDefaultNeutral = 2131296674;
    public static final int md_buttonDefaultPositive = 2131296675;
    public static final int md_content = 2131296676;
    public static final int md_contentListViewFrame = 2131296677;
    public static final int md_contentRecyclerView = 2131296678;
    public static final int md_contentScrollView = 2131296679;
    public static final int md_control = 2131296680;
    public static final int md_customViewFrame = 2131296681;
    public static final int md_icon = 2131296682;
    public static final int md_label = 2131296683;
    public static final int md_minMax = 2131296684;
    public static final int md_promptCheckbox = 2131296685;
    public static final int md_root = 2131296686;
    public static final int md_title = 2131296687;
    public static final int md_titleFrame = 2131296688;
    public static final int media_actions = 2131296689;
    public static final int menu_crop = 2131296690;
    public static final int menu_loader = 2131296691;
    public static final int message = 2131296692;
    public static final int middle = 2131296693;
    public static final int min = 2131296694;
    public static final int mini = 2131296695;
    public static final int month = 2131296696;
    public static final int mtrl_card_checked_layer_id = 2131296697;
    public static final int mtrl_child_content_container = 2131296698;
    public static final int mtrl_internal_children_alpha_tag = 2131296699;
    public static final int multiply = 2131296700;
    public static final int musicSeekBar = 2131296701;
    public static final int name = 2131296702;
    public static final int name_header = 2131296703;
    public static final int navigation_header_container = 2131296704;
    public static final int never = 2131296705;
    public static final int noScroll = 2131296706;
    public static final int none = 2131296707;
    public static final int normal = 2131296708;
    public static final int notification_background = 2131296709;
    public static final int notification_main_column = 2131296710;
    public static final int notification_main_column_container = 2131296711;
    public static final int notify_settings = 2131296712;
    public static final int off = 2131296713;
    public static final int on = 2131296714;
    public static final int options1 = 2131296715;
    public static final int options2 = 2131296716;
    public static final int options3 = 2131296717;
    public static final int optionspicker = 2131296718;
    public static final int outline = 2131296719;
    public static final int outmost_container = 2131296720;
    public static final int packed = 2131296721;
    public static final int parallax = 2131296722;
    public static final int parent = 2131296723;
    public static final int parentPanel = 2131296724;
    public static final int parent_matrix = 2131296725;
    public static final int password_toggle = 2131296726;
    public static final int peekHeight = 2131296727;
    public static final int percent = 2131296728;
    public static final int person_photo = 2131296729;
    public static final int picture = 2131296730;
    public static final int picture_id_preview = 2131296731;
    public static final int picture_left_back = 2131296732;
    public static final int picture_recycler = 2131296733;
    public static final int picture_right = 2131296734;
    public static final int picture_title = 2131296735;
    public static final int picture_tv_cancel = 2131296736;
    public static final int picture_tv_img_num = 2131296737;
    public static final int picture_tv_ok = 2131296738;
    public static final int picture_tv_photo = 2131296739;
    public static final int picture_tv_video = 2131296740;
    public static final int pin = 2131296741;
    /**
     * Gets 2131296742 from the static block, one above pin. A reflective field lookup by name
     * finds it just like the inline fields, since all 781 are public static fields of this class.
     */
    public static final int play;
    public static final int preview_image = 2131296743;
    public static final int preview_local = 2131296744;
    public static final int preview_pager = 2131296745;
    public static final int preview_remote = 2131296746;
    public static final int preview_video = 2131296747;
    public static final int private_settings = 2131296748;
    public static final int profile = 2131296749;
    public static final int progress = 2131296750;
    public static final int progress_attachment_preview = 2131296751;
    public static final int progress_circular = 2131296752;
    public static final int progress_horizontal = 2131296753;
    public static final int progress_layout = 2131296754;
    public static final int pull_out = 2131296755;
    public static final int push_sound = 2131296756;
    public static final int qr_code = 2131296757;
    public static final int qvga = 2131296758;
    public static final int radio = 2131296759;
    public static final int recyclerView = 2131296760;
    public static final int recycler_knocks = 2131296761;
    public static final int recycler_list = 2131296762;
    public static final int recycler_view_background = 2131296763;
    public static final int recycler_view_foreground = 2131296764;
    /**
     * Set to 2131296765 in the static block, between recycler_view_foreground (2131296764) and
     * remaining_times (2131296766). 'ref' sorts after 'rec' and before 'rem'.
     */
    public static final int refresh_layout;
    public static final int remaining_times = 2131296766;
    public static final int right = 2131296767;
    public static final int right_center = 2131296768;
    public static final int right_icon = 2131296769;
    public static final int right_side = 2131296770;
    public static final int rl_bottom = 2131296771;
    public static final int rl_first_image = 2131296772;
    public static final int rl_picture_title = 2131296773;
    public static final int rl_title = 2131296774;
    public static final int rotate_scroll_wheel = 2131296775;
    public static final int rounded = 2131296776;
    public static final int rtccall_avatar = 2131296777;
    public static final int rtccall_caller = 2131296778;
    public static final int rtccall_calltype = 2131296779;
    public static final int rv_topbar = 2131296780;
    public static final int save_image_matrix = 2131296781;
    public static final int save_mode = 2131296782;
    public static final int save_non_transition_alpha = 2131296783;
    public static final int save_scale_type = 2131296784;
    public static final int scale = 2131296785;
    public static final int scale_scroll_wheel = 2131296786;
    /**
     * Assigned 2131296787 later. Because it is final, the static block is the only place that may
     * write it, and no code can change it afterwards.
     */
    public static final int scanner_view;
    public static final int screen = 2131296788;
    public static final int screen_locker = 2131296789;
    public static final int scroll = 2131296790;
    public static final int scrollIndicatorDown = 2131296791;
    public static final int scrollIndicatorUp = 2131296792;
    public static final int scrollView = 2131296793;
    public static final int scrollable = 2131296794;
    public static final int search_badge = 2131296795;
    public static final int search_bar = 2131296796;
    public static final int search_button = 2131296797;
    public static final int search_close_btn = 2131296798;
    public static final int search_edit_frame = 2131296799;
    public static final int search_go_btn = 2131296800;
    public static final int search_mag_icon = 2131296801;
    public static final int search_plate = 2131296802;
    public static final int search_src_text = 2131296803;
    public static final int search_voice_btn = 2131296804;
    public static final int second = 2131296805;
    public static final int select_bar_layout = 2131296806;
    public static final int select_dialog_listview = 2131296807;
    public static final int selected = 2131296808;
    public static final int shortcut = 2131296809;
    public static final int showCustom = 2131296810;
    public static final int showHome = 2131296811;
    public static final int showTitle = 2131296812;
    public static final int signin_enable = 2131296813;
    public static final int skipCollapsed = 2131296814;
    public static final int slide = 2131296815;
    public static final int slider = 2131296816;
    public static final int slider_font_size = 2131296817;
    public static final int smallLabel = 2131296818;
    public static final int snackbar_action = 2131296819;
    public static final int snackbar_text = 2131296820;
    public static final int snap = 2131296821;
    public static final int snapMargins = 2131296822;
    public static final int spacer = 2131296823;
    public static final int speed = 2131296824;
    public static final int split_action_bar = 2131296825;
    public static final int spread = 2131296826;
    public static final int spread_inside = 2131296827;
    public static final int src_atop = 2131296828;
    public static final int src_in = 2131296829;
    public static final int src_over = 2131296830;
    public static final int standard = 2131296831;
    public static final int start = 2131296832;
    public static final int state_aspect_ratio = 2131296833;
    public static final int state_rotate = 2131296834;
    public static final int state_scale = 2131296835;
    public static final int status_bar = 2131296836;
    public static final int status_bar_latest_event_content = 2131296837;
    public static final int still = 2131296838;
    public static final int stretch = 2131296839;
    public static final int strict = 2131296840;
    public static final int submenuarrow = 2131296841;
    public static final int submit_area = 2131296842;
    public static final int surface_view = 2131296843;
    public static final int surface_view_container = 2131296844;
    public static final int swipe_right = 2131296845;
    public static final int switch_allow_add_friend = 2131296846;
    public static final int switch_allow_invite = 2131296847;
    public static final int switch_auto_accept = 2131296848;
    public static final int switch_btn_save_mode = 2131296849;
    public static final int switch_btn_screen_locker = 2131296850;
    public static final int switch_forbids_talking = 2131296851;
    public static final int switch_save_mode = 2131296852;
    public static final int switch_screen_locker = 2131296853;
    public static final int switch_status_bar = 2131296854;
    public static final int tabMode = 2131296855;
    /**
     * Gets 2131296856 from the static block. tabMode (2131296855) comes first because uppercase
     * 'M' is below lowercase 'l', and tabs (2131296857) follows because 's' is above 'l'.
     */
    public static final int tablayout;
    public static final int tabs = 2131296857;
    public static final int tag_accessibility_actions = 2131296858;
    public static final int tag_accessibility_clickable_spans = 2131296859;
    public static final int tag_accessibility_heading = 2131296860;
    public static final int tag_accessibility_pane_title = 2131296861;
    public static final int tag_screen_reader_focusable = 2131296862;
    public static final int tag_transition_group = 2131296863;
    public static final int tag_unhandled_key_event_manager = 2131296864;
    public static final int tag_unhandled_key_listeners = 2131296865;
    public static final int tap = 2131296866;
    public static final int tapWithMarker = 2131296867;
    public static final int text = 2131296868;
    public static final int text1 = 2131296869;
    public static final int text2 = 2131296870;
    public static final int textSpacerNoButtons = 2131296871;
    public static final int textSpacerNoTitle = 2131296872;
    public static final int textStart = 2131296873;
    public static final int text_dialog_last_message = 2131296874;
    public static final int text_dialog_name = 2131296875;
    public static final int text_dialog_unread_count = 2131296876;
    public static final int text_email = 2131296877;
    public static final int text_enter_validation_code = 2131296878;
    public static final int text_group_size = 2131296879;
    public static final int text_input_end_icon = 2131296880;
    public static final int text_input_start_icon = 2131296881;
    public static final int text_last_message_time = 2131296882;
    public static final int text_send_validation_code = 2131296883;
    public static final int text_view_rotate = 2131296884;
    public static final int text_view_scale = 2131296885;
    public static final int text_will_deleted = 2131296886;
    public static final int textinput_counter = 2131296887;
    public static final int textinput_error = 2131296888;
    public static final int textinput_helper_text = 2131296889;
    public static final int texture_view = 2131296890;
    public static final int time = 2131296891;
    public static final int timepicker = 2131296892;
    public static final int title = 2131296893;
    public static final int titleDividerNoCustom = 2131296894;
    public static final int title_template = 2131296895;
    public static final int toolbar = 2131296896;
    public static final int toolbar_mute = 2131296897;
    /**
     * Filled with 2131296898 by the static block, after toolbar_mute and before top. 'toolbar_'
     * sorts ahead of 'top' because 'o' is below 'p' at the third letter.
     */
    public static final int toolbar_title;
    public static final int top = 2131296899;
    public static final int topPanel = 2131296900;
    public static final int top_center = 2131296901;
    public static final int torch = 2131296902;
    public static final int touch_outside = 2131296903;
    public static final int transition_current_scene = 2131296904;
    public static final int transition_layout_save = 2131296905;
    public static final int transition_position = 2131296906;
    public static final int transition_scene_layoutid_cache = 2131296907;
    public static final int transition_transform = 2131296908;
    public static final int tvTitle = 2131296909;
    public static final int tv_PlayPause = 2131296910;
    public static final int tv_Quit = 2131296911;
    public static final int tv_Stop = 2131296912;
    public static final int tv_content = 2131296913;
    public static final int tv_duration = 2131296914;
    public static final int tv_empty = 2131296915;
    public static final int tv_folder_name = 2131296916;
    public static final int tv_img_num = 2131296917;
    public static final int tv_isGif = 2131296918;
    public static final int tv_long_chart = 2131296919;
    public static final int tv_musicStatus = 2131296920;
    public static final int tv_musicTime = 2131296921;
    public static final int tv_musicTotal = 2131296922;
    public static final int tv_name = 2131296923;
    public static final int tv_ok = 2131296924;
    public static final int tv_sign = 2131296925;
    public static final int tv_tinted_spinner = 2131296926;
    public static final int tv_title = 2131296927;
    public static final int tv_title_camera = 2131296928;
    public static final int txt_click = 2131296929;
    public static final int txt_display_info = 2131296930;
    /**
     * txt_display_name, txt_group_size and txt_header are three blank fields in a row. The static
     * block assigns them 2131296931, 2131296932 and 2131296933 in the same order. txt_display_info
     * just above stays inline at 2131296930.
     */
    public static final int txt_display_name;
    public static final int txt_group_size;
    public static final int txt_header;
    public static final int txt_knocked = 2131296934;
    public static final int ucrop = 2131296935;
    public static final int ucrop_frame = 2131296936;
    public static final int ucrop_mulit_photobox = 2131296937;
    public static final int ucrop_photobox = 2131296938;
    public static final int ultraviewpager_page_container = 2131296939;
    public static final int unchecked = 2131296940;
    public static final int uniform = 2131296941;
    public static final int unlabeled = 2131296942;
    public static final int up = 2131296943;
    public static final int useLogo = 2131296944;
    public static final int user_search_layout = 2131296945;
    public static final int version = 2131296946;
    public static final int vertical = 2131296947;
    public static final int video = 2131296948;
    public static final int video_view = 2131296949;
    public static final int view_account_account = 2131296950;
    public static final int view_account_display_name = 2131296951;
    public static final int view_account_domain = 2131296952;
    public static final int view_account_password = 2131296953;
    public static final int view_account_settings = 2131296954;
    public static final int view_alias = 2131296955;
    public static final int view_app = 2131296956;
    public static final int view_audio = 2131296957;
    /**
     * Assigned 2131296958. 'view_au' sorts before 'view_av', and 'view_av' before 'view_ba', so it
     * lands between view_audio (2131296957) and view_back (2131296959).
     */
    public static final int view_avatar;
    public static final int view_back = 2131296959;
    public static final int view_background = 2131296960;
    public static final int view_black = 2131296961;
    /**
     * Gets 2131296962 from the static block. view_background is 2131296960 and view_black is
     * 2131296961, and 'bo' sorts after 'bla', which leaves this slot one above.
     */
    public static final int view_bottom_bar;
    public static final int view_call = 2131296963;
    public static final int view_calltime = 2131296964;
    public static final int view_calltype = 2131296965;
    public static final int view_connect_status = 2131296966;
    /**
     * Assigned 2131296967. The inline fields from view_call (2131296963) to view_connect_status
     * (2131296966) fill the slots below it, and view_date takes 2131296968.
     */
    public static final int view_crown;
    public static final int view_date = 2131296968;
    public static final int view_detail = 2131296969;
    public static final int view_dial_bar = 2131296970;
    public static final int view_dialog_notification = 2131296971;
    public static final int view_dot = 2131296972;
    public static final int view_empty = 2131296973;
    public static final int view_extension = 2131296974;
    /**
     * Filled with 2131296975 by the static block, one above view_extension (2131296974) and one
     * below view_gift_info (2131296976).
     */
    public static final int view_forward;
    public static final int view_gift_info = 2131296976;
    public static final int view_icon = 2131296977;
    public static final int view_id = 2131296978;
    public static final int view_image = 2131296979;
    public static final int view_layout = 2131296980;
    public static final int view_list = 2131296981;
    public static final int view_menu = 2131296982;
    public static final int view_name = 2131296983;
    /**
     * Gets 2131296984 from the static block, between view_name and view_no_video_layout; 'view_ne'
     * precedes 'view_no' since 'e' is below 'o'.
     */
    public static final int view_network_status;
    public static final int view_no_video_layout = 2131296985;
    /**
     * With single-digit suffixes, text order and numeric order agree, so view_number_n is
     * 2131296986 + n for n from 0 to 9. view_number_back (2131296996) and view_number_call
     * (2131296997) follow because letters sort above digits.
     */
    public static final int view_number_0 = 2131296986;
    public static final int view_number_1 = 2131296987;
    public static final int view_number_2 = 2131296988;
    public static final int view_number_3 = 2131296989;
    public static final int view_number_4 = 2131296990;
    public static final int view_number_5 = 2131296991;
    public static final int view_number_6 = 2131296992;
    public static final int view_number_7 = 2131296993;
    public static final int view_number_8 = 2131296994;
    public static final int view_number_9 = 2131296995;
    public static final int view_number_back = 2131296996;
    public static final int view_number_call = 2131296997;
    public static final int view_offset_helper = 2131296998;
    public static final int view_overlay = 2131296999;
    public static final int view_period_timer = 2131297000;
    public static final int view_prefix_id = 2131297001;
    public static final int view_profile_settings = 2131297002;
    /**
     * Assigned 2131297003 in the static block. It sits three above view_period_timer, which holds
     * 2131297000.
     */
    public static final int view_progress;
    public static final int view_qr_code = 2131297004;
    public static final int view_reload = 2131297005;
    public static final int view_service_settings = 2131297006;
    public static final int view_size = 2131297007;
    /**
     * Gets 2131297008 from the static block, between view_size (2131297007) and view_state
     * (2131297009); 'sp' falls between 'si' and 'st'.
     */
    public static final int view_spinner;
    public static final int view_state = 2131297009;
    public static final int view_status_bar = 2131297010;
    public static final int view_switch_active_signin = 2131297011;
    public static final int view_switch_push_sound = 2131297012;
    public static final int view_sync_state = 2131297013;
    public static final int view_text = 2131297014;
    public static final int view_time = 2131297015;
    public static final int view_toolbar_start = 2131297016;
    public static final int view_total_time = 2131297017;
    public static final int view_transparent = 2131297018;
    public static final int view_video_layout = 2131297019;
    /**
     * view_viewpager and view_visualzer are the last blank fields and receive 2131297020 and
     * 2131297021. 'vie' sorts before 'vis', so the pair keeps that order both here and in the
     * static block.
     */
    public static final int view_viewpager;
    public static final int view_visualzer;
    public static final int view_warning = 2131297022;
    public static final int view_waveform = 2131297023;
    public static final int view_webview = 2131297024;
    public static final int viewpager = 2131297025;
    public static final int visible = 2131297026;
    public static final int webview = 2131297027;
    public static final int wide = 2131297028;
    public static final int withText = 2131297029;
    public static final int wrap = 2131297030;
    public static final int wrap_content = 2131297031;
    public static final int wrapper_controls = 2131297032;
    public static final int wrapper_reset_rotate = 2131297033;
    public static final int wrapper_rotate_by_angle = 2131297034;
    public static final int wrapper_states = 2131297035;
    /**
     * Highest value. Since each step adds exactly one, 2131297036 - 2131296256 + 1 = 781, which
     * matches the field count, so no value in the range is skipped or repeated.
     */
    public static final int year = 2131297036;

    // These ids are assigned at class initialization, so they are not compile-time constants.
    static {
        // Each assignment here is an independent literal, so their order inside the block does not
        // change any result. The compiler requires that each of the thirty blank finals above
        // receive exactly one assignment here. It rejects a missing or second assignment, and any
        // read of such a field by simple name before its assignment.
        action_cancel = 2131296318;
        arrow = 2131296348;
        audio_player = 2131296350;
        btn_login = 2131296398;
        btn_sign_up = 2131296430;
        empty = 2131296521;
        i_agree = 2131296584;
        layout_activity_root = 2131296622;
        layout_root = 2131296632;
        list_contact = 2131296647;
        login_enter_id = 2131296655;
        login_enter_password = 2131296657;
        login_terms_check_layout = 2131296662;
        play = 2131296742;
        refresh_layout = 2131296765;
        scanner_view = 2131296787;
        tablayout = 2131296856;
        toolbar_title = 2131296898;
        txt_display_name = 2131296931;
        txt_group_size = 2131296932;
        txt_header = 2131296933;
        view_avatar = 2131296958;
        view_bottom_bar = 2131296962;
        view_crown = 2131296967;
        view_forward = 2131296975;
        view_network_status = 2131296984;
        view_progress = 2131297003;
        view_spinner = 2131297008;
        view_viewpager = 2131297020;
        // This is the last assignment, and when the block ends class initialization is complete.
        // From then on all 781 fields hold their final values, and none can be written again.
        view_visualzer = 2131297021;
    }
}
