package com.mivora.scannypaid;

public final class R {

    public static final class attr {
        public static final int divider=0x7f010005;
        public static final int dragndrop_background=0x7f010003;
        public static final int expanded_height=0x7f010001;
        public static final int grabber=0x7f010002;
        public static final int normal_height=0x7f010000;
        public static final int remove_mode=0x7f010004;
        public static final int tabLayout=0x7f010009;
        public static final int tabStripEnabled=0x7f010006;
        public static final int tabStripLeft=0x7f010007;
        public static final int tabStripRight=0x7f010008;
    }
    public static final class style {
        public static final int ActionBarTabStyle_Jetscan=0x7f0a0002;
        public static final int ActionBar_Solid_Jetscan=0x7f0a0000;
        public static final int ActionBar_Transparent_Jetscan=0x7f0a0001;
        public static final int ActionButton_CloseMode_Jetscan=0x7f0a0003;
        public static final int AutoCompleteTextViewJetScan=0x7f0a0004;
        public static final int ButtonJetScan=0x7f0a0005;
        public static final int DropDownListView_Jetscan=0x7f0a0006;
        public static final int DropDownNav_Jetscan=0x7f0a0007;
        public static final int ImageButtonJetScan=0x7f0a0008;
        public static final int JetScan=0x7f0a0009;
        public static final int PopupMenu_Jetscan=0x7f0a000a;
        public static final int ProgressBarJetScan=0x7f0a000c;
        public static final int ProgressBar_Jetscan=0x7f0a000b;
        public static final int RatingBarBigJetScan=0x7f0a000d;
        public static final int RatingBarJetScan=0x7f0a000e;
        public static final int RatingBarSmallJetScan=0x7f0a000f;
        public static final int SeekBarJetScan=0x7f0a0010;
        public static final int SpinnerJetScan=0x7f0a0011;
        public static final int SwitchJetScan=0x7f0a0012;
        public static final int TabJetScan=0x7f0a0013;
        public static final int TabTextJetScan=0x7f0a0014;
        public static final int TabWidgetJetScan=0x7f0a0015;
        public static final int Theme_JetScan=0x7f0a0016;
        public static final int Theme_Jetscan_Widget=0x7f0a0017;
        public static final int ToggleJetScan=0x7f0a0018;
    }
    public static final class dimen {
        public static final int ab_font_size_medium=0x7f080000;
        public static final int ab_font_size_small=0x7f080001;
        public static final int crop_line_width=0x7f080002;
        public static final int crop_mark_radius=0x7f080003;
        public static final int tab_host_default_height=0x7f080004;
        public static final int thumbnail_height=0x7f080005;
        public static final int thumbnail_width=0x7f080006;
    }
    public static final class id {
        public static final int about_content=0x7f070005;
        public static final int adsplace=0x7f070018;
        public static final int autocrop=0x7f07000b;
        public static final int batchnote_text=0x7f07000c;
        public static final int calculate_id=0x7f070037;
        public static final int camera_id=0x7f070039;
        public static final int checkBoxRemember=0x7f070008;
        public static final int checkbox=0x7f070025;
        public static final int delete=0x7f070033;
        public static final int description=0x7f070027;
        public static final int done_cancel=0x7f070014;
        public static final int editEmailAddress=0x7f070006;
        public static final int editPassword=0x7f070007;
        public static final int editpage_id=0x7f07002f;
        public static final int enhance_id=0x7f070030;
        public static final int flash=0x7f070015;
        public static final int fling=0x7f070001;
        public static final int grabber=0x7f07001c;
        public static final int icon=0x7f07001f;
        public static final int id_camera=0x7f07000d;
        public static final int image_view=0x7f070019;
        public static final int imagesize=0x7f07002c;
        public static final int language=0x7f07002e;
        public static final int lineItem=0x7f070024;
        public static final int listview=0x7f07001b;
        public static final int load_id=0x7f07003a;
        public static final int mainview_id=0x7f07001e;
        public static final int menu_delete=0x7f07003c;
        public static final int menu_merge=0x7f07003d;
        public static final int menu_rename=0x7f07003e;
        public static final int menu_select_all=0x7f07003b;
        public static final int message=0x7f070023;
        public static final int new_id=0x7f070040;
        public static final int none=0x7f070000;
        public static final int orientation=0x7f070013;
        public static final int pages=0x7f070029;
        public static final int papersize=0x7f07002b;
        public static final int preview=0x7f07000e;
        public static final int preview_layout_root=0x7f07001d;
        public static final int procesas_text=0x7f070009;
        public static final int processas_spinner=0x7f07000a;
        public static final int progress=0x7f070012;
        public static final int quality=0x7f07002d;
        public static final int reedit_id=0x7f070041;
        public static final int reset_id=0x7f070038;
        public static final int rotateccw_id=0x7f070035;
        public static final int rotatecw_id=0x7f070036;
        public static final int selectall=0x7f07003f;
        public static final int settings=0x7f070034;
        public static final int share_id=0x7f070031;
        public static final int shoot=0x7f070010;
        public static final int size=0x7f070028;
        public static final int slide=0x7f070002;
        public static final int slideLeft=0x7f070004;
        public static final int slideRight=0x7f070003;
        public static final int text1=0x7f070020;
        public static final int text2=0x7f070021;
        public static final int title=0x7f070026;
        public static final int tools=0x7f07000f;
        public static final int tt_layout_root=0x7f070022;
        public static final int undo=0x7f070032;
        public static final int view_document_name=0x7f070016;
        public static final int view_keep_selected_pages=0x7f070017;
        public static final int view_page_number=0x7f07001a;
        public static final int view_photo_count=0x7f070011;
        public static final int webview=0x7f07002a;
    }
    public static final class drawable {
        public static final int ab_background_textured_jetscan=0x7f020000;
        public static final int ab_bottom_solid_jetscan=0x7f020001;
        public static final int ab_solid_jetscan=0x7f020002;
        public static final int ab_stacked_solid_jetscan=0x7f020003;
        public static final int ab_texture_tile_jetscan=0x7f020004;
        public static final int ab_transparent_jetscan=0x7f020005;
        public static final int activated_background_holo_light=0x7f020006;
        public static final int btn_cab_done_default_jetscan=0x7f020007;
        public static final int btn_cab_done_focused_jetscan=0x7f020008;
        public static final int btn_cab_done_jetscan=0x7f020009;
        public static final int btn_cab_done_pressed_jetscan=0x7f02000a;
        public static final int btn_check_holo_light=0x7f02000b;
        public static final int btn_check_off_disabled_focused_holo_light=0x7f02000c;
        public static final int btn_check_off_disabled_holo_light=0x7f02000d;
        public static final int btn_check_off_focused_holo_light=0x7f02000e;
        public static final int btn_check_off_holo_light=0x7f02000f;
        public static final int btn_check_off_pressed_holo_light=0x7f020010;
        public static final int btn_check_on_disabled_focused_holo_light=0x7f020011;
        public static final int btn_check_on_disabled_holo_light=0x7f020012;
        public static final int btn_check_on_focused_holo_light=0x7f020013;
        public static final int btn_check_on_holo_light=0x7f020014;
        public static final int btn_check_on_pressed_holo_light=0x7f020015;
        public static final int btn_default_disabled_focused_holo_light=0x7f020016;
        public static final int btn_default_disabled_holo_light=0x7f020017;
        public static final int btn_default_focused_holo_light=0x7f020018;
        public static final int btn_default_holo_light=0x7f020019;
        public static final int btn_default_normal_holo_light=0x7f02001a;
        public static final int btn_default_pressed_holo_light=0x7f02001b;
        public static final int btn_orientation_lock=0x7f02001c;
        public static final int btn_radio_holo_light=0x7f02001d;
        public static final int btn_radio_off_disabled_focused_holo_light=0x7f02001e;
        public static final int btn_radio_off_disabled_holo_light=0x7f02001f;
        public static final int btn_radio_off_focused_holo_light=0x7f020020;
        public static final int btn_radio_off_holo_light=0x7f020021;
        public static final int btn_radio_off_pressed_holo_light=0x7f020022;
        public static final int btn_radio_on_disabled_focused_holo_light=0x7f020023;
        public static final int btn_radio_on_disabled_holo_light=0x7f020024;
        public static final int btn_radio_on_focused_holo_light=0x7f020025;
        public static final int btn_radio_on_holo_light=0x7f020026;
        public static final int btn_radio_on_pressed_holo_light=0x7f020027;
        public static final int btn_rating_star_off_focused_holo_light=0x7f020028;
        public static final int btn_rating_star_off_normal_holo_light=0x7f020029;
        public static final int btn_rating_star_off_pressed_holo_light=0x7f02002a;
        public static final int btn_rating_star_on_focused_holo_light=0x7f02002b;
        public static final int btn_rating_star_on_normal_holo_light=0x7f02002c;
        public static final int btn_rating_star_on_pressed_holo_light=0x7f02002d;
        public static final int btn_toggle_holo_light=0x7f02002e;
        public static final int btn_toggle_off_disabled_focused_holo_light=0x7f02002f;
        public static final int btn_toggle_off_disabled_holo_light=0x7f020030;
        public static final int btn_toggle_off_focused_holo_light=0x7f020031;
        public static final int btn_toggle_off_normal_holo_light=0x7f020032;
        public static final int btn_toggle_off_pressed_holo_light=0x7f020033;
        public static final int btn_toggle_on_disabled_focused_holo_light=0x7f020034;
        public static final int btn_toggle_on_disabled_holo_light=0x7f020035;
        public static final int btn_toggle_on_focused_holo_light=0x7f020036;
        public static final int btn_toggle_on_normal_holo_light=0x7f020037;
        public static final int btn_toggle_on_pressed_holo_light=0x7f020038;
        public static final int cab_background_bottom_jetscan=0x7f020039;
        public static final int cab_background_top_jetscan=0x7f02003a;
        public static final int camera_cancel=0x7f02003b;
        public static final int camera_cancel_btn=0x7f02003c;
        public static final int camera_cancel_pressed=0x7f02003d;
        public static final int camera_done=0x7f02003e;
        public static final int camera_done_btn=0x7f02003f;
        public static final int camera_done_pressed=0x7f020040;
        public static final int camera_done_rot=0x7f020041;
        public static final int camera_done_rot_btn=0x7f020042;
        public static final int camera_done_rot_pressed=0x7f020043;
        public static final int camera_shoot=0x7f020044;
        public static final int camera_shoot_btn=0x7f020045;
        public static final int camera_shoot_pressed=0x7f020046;
        public static final int divider=0x7f020047;
        public static final int done=0x7f020048;
        public static final int done_pressed=0x7f020049;
        public static final int edit_text_holo_light=0x7f02004a;
        public static final int emptyicon=0x7f02004b;
        public static final int fastscroll_thumb_default_holo=0x7f02004c;
        public static final int fastscroll_thumb_holo=0x7f02004d;
        public static final int fastscroll_thumb_pressed_holo=0x7f02004e;
        public static final int flash_auto=0x7f02004f;
        public static final int flash_auto_pressed=0x7f020050;
        public static final int flash_auto_rot=0x7f020051;
        public static final int flash_auto_rot_btn=0x7f020052;
        public static final int flash_auto_rot_pressed=0x7f020053;
        public static final int flash_off=0x7f020054;
        public static final int flash_off_pressed=0x7f020055;
        public static final int flash_off_rot=0x7f020056;
        public static final int flash_off_rot_btn=0x7f020057;
        public static final int flash_off_rot_pressed=0x7f020058;
        public static final int flash_on=0x7f020059;
        public static final int flash_on_pressed=0x7f02005a;
        public static final int flash_on_rot=0x7f02005b;
        public static final int flash_on_rot_btn=0x7f02005c;
        public static final int flash_on_rot_pressed=0x7f02005d;
        public static final int grid_item_overlay=0x7f02005e;
        public static final int ic_action_camera_add=0x7f02005f;
        public static final int ic_action_delete=0x7f020060;
        public static final int ic_action_detect_edges=0x7f020061;
        public static final int ic_action_done=0x7f020062;
        public static final int ic_action_edit=0x7f020063;
        public static final int ic_action_edit_edges=0x7f020064;
        public static final int ic_action_filters=0x7f020065;
        public static final int ic_action_gallery_add=0x7f020066;
        public static final int ic_action_help=0x7f020067;
        public static final int ic_action_merge_documents=0x7f020068;
        public static final int ic_action_merge_pages=0x7f020069;
        public static final int ic_action_redo=0x7f02006a;
        public static final int ic_action_rename=0x7f02006b;
        public static final int ic_action_reset_edges=0x7f02006c;
        public static final int ic_action_rotate_ccw=0x7f02006d;
        public static final int ic_action_rotate_cw=0x7f02006e;
        public static final int ic_action_select_all=0x7f02006f;
        public static final int ic_action_settings=0x7f020070;
        public static final int ic_action_share=0x7f020071;
        public static final int ic_action_undo=0x7f020072;
        public static final int ic_help=0x7f020073;
        public static final int ic_settings=0x7f020074;
        public static final int icon=0x7f020075;
        public static final int item_background_holo_light=0x7f020076;
        public static final int list_activated_holo=0x7f020077;
        public static final int list_focused_holo=0x7f020078;
        public static final int list_focused_jetscan=0x7f020079;
        public static final int list_longpressed_holo=0x7f02007a;
        public static final int list_pressed_holo_light=0x7f02007b;
        public static final int list_selector_background_transition_holo_light=0x7f02007c;
        public static final int list_selector_disabled_holo_light=0x7f02007d;
        public static final int list_selector_holo_light=0x7f02007e;
        public static final int menu_dropdown_panel_jetscan=0x7f02007f;
        public static final int numberpicker_selection_divider=0x7f020080;
        public static final int pressed_background_jetscan=0x7f020081;
        public static final int preview_background=0x7f020082;
        public static final int progress_bg_holo_light=0x7f020083;
        public static final int progress_bg_jetscan=0x7f020084;
        public static final int progress_horizontal_jetscan=0x7f020085;
        public static final int progress_indeterminate_horizontal_holo_light=0x7f020086;
        public static final int progress_primary_jetscan=0x7f020087;
        public static final int progress_secondary_holo_light=0x7f020088;
        public static final int progress_secondary_jetscan=0x7f020089;
        public static final int progressbar_indeterminate_holo1=0x7f02008a;
        public static final int progressbar_indeterminate_holo2=0x7f02008b;
        public static final int progressbar_indeterminate_holo3=0x7f02008c;
        public static final int progressbar_indeterminate_holo4=0x7f02008d;
        public static final int progressbar_indeterminate_holo5=0x7f02008e;
        public static final int progressbar_indeterminate_holo6=0x7f02008f;
        public static final int progressbar_indeterminate_holo7=0x7f020090;
        public static final int progressbar_indeterminate_holo8=0x7f020091;
        public static final int rate_star_big_half_holo_light=0x7f020092;
        public static final int rate_star_big_off_holo_light=0x7f020093;
        public static final int rate_star_big_on_holo_light=0x7f020094;
        public static final int rate_star_small_half_holo_light=0x7f020095;
        public static final int rate_star_small_off_holo_light=0x7f020096;
        public static final int rate_star_small_on_holo_light=0x7f020097;
        public static final int ratingbar_full_empty_holo_light=0x7f020098;
        public static final int ratingbar_full_filled_holo_light=0x7f020099;
        public static final int ratingbar_full_holo_light=0x7f02009a;
        public static final int ratingbar_holo_light=0x7f02009b;
        public static final int ratingbar_small_holo_light=0x7f02009c;
        public static final int round_page_counter=0x7f02009d;
        public static final int scrubber_control_disabled_holo=0x7f02009e;
        public static final int scrubber_control_focused_holo=0x7f02009f;
        public static final int scrubber_control_normal_holo=0x7f0200a0;
        public static final int scrubber_control_pressed_holo=0x7f0200a1;
        public static final int scrubber_control_selector_holo_light=0x7f0200a2;
        public static final int scrubber_primary_holo=0x7f0200a3;
        public static final int scrubber_progress_horizontal_holo_light=0x7f0200a4;
        public static final int scrubber_secondary_holo=0x7f0200a5;
        public static final int scrubber_track_holo_light=0x7f0200a6;
        public static final int selectable_background_jetscan=0x7f0200a7;
        public static final int spinner_ab_default_jetscan=0x7f0200a8;
        public static final int spinner_ab_disabled_jetscan=0x7f0200a9;
        public static final int spinner_ab_focused_jetscan=0x7f0200aa;
        public static final int spinner_ab_pressed_jetscan=0x7f0200ab;
        public static final int spinner_background_ab_jetscan=0x7f0200ac;
        public static final int spinner_background_holo_light=0x7f0200ad;
        public static final int spinner_default_holo_light=0x7f0200ae;
        public static final int spinner_disabled_holo_light=0x7f0200af;
        public static final int spinner_focused_holo_light=0x7f0200b0;
        public static final int spinner_focused_jetscan=0x7f0200b1;
        public static final int spinner_pressed_holo_light=0x7f0200b2;
        public static final int switch_bg_disabled_holo_light=0x7f0200b3;
        public static final int switch_bg_focused_holo_light=0x7f0200b4;
        public static final int switch_bg_holo_light=0x7f0200b5;
        public static final int switch_bottom=0x7f0200b6;
        public static final int switch_inner_holo_light=0x7f0200b7;
        public static final int switch_landscape_locked=0x7f0200b8;
        public static final int switch_landscape_unlocked=0x7f0200b9;
        public static final int switch_portrait_locked=0x7f0200ba;
        public static final int switch_portrait_unlocked=0x7f0200bb;
        public static final int switch_thumb_activated_holo_light=0x7f0200bc;
        public static final int switch_thumb_disabled_holo_light=0x7f0200bd;
        public static final int switch_thumb_holo_light=0x7f0200be;
        public static final int switch_thumb_pressed_holo_light=0x7f0200bf;
        public static final int switch_top=0x7f0200c0;
        public static final int switch_track_holo_light=0x7f0200c1;
        public static final int tab_indicator_ab_jetscan=0x7f0200c2;
        public static final int tab_selected_focused_jetscan=0x7f0200c3;
        public static final int tab_selected_jetscan=0x7f0200c4;
        public static final int tab_selected_pressed_jetscan=0x7f0200c5;
        public static final int tab_unselected_focused_jetscan=0x7f0200c6;
        public static final int tab_unselected_jetscan=0x7f0200c7;
        public static final int tab_unselected_pressed_jetscan=0x7f0200c8;
        public static final int textfield_activated_holo_light=0x7f0200c9;
        public static final int textfield_default_holo_light=0x7f0200ca;
        public static final int textfield_disabled_focused_holo_light=0x7f0200cb;
        public static final int textfield_disabled_holo_light=0x7f0200cc;
        public static final int textfield_focused_holo_light=0x7f0200cd;
        public static final int tt_frame=0x7f0200ce;
        public static final int tt_frame_error=0x7f0200cf;
    }
    public static final class color {
        public static final int background=0x7f060000;
        public static final int crop_line_color=0x7f060001;
        public static final int crop_mark_color=0x7f060002;
        public static final int crop_mark_color_selected=0x7f060003;
        public static final int grid_item_border_normal=0x7f060004;
        public static final int grid_item_border_pressed=0x7f060005;
        public static final int grid_item_checked=0x7f060006;
        public static final int grid_item_focused=0x7f060007;
        public static final int grid_item_pressed=0x7f060008;
        public static final int pressed_jetscan=0x7f060009;
        public static final int widget_primary=0x7f06000a;
        public static final int widget_secondary=0x7f06000b;
    }
    public static final class layout {
        public static final int ab_rename=0x7f030000;
        public static final int ab_two_line_list_item=0x7f030001;
        public static final int about=0x7f030002;
        public static final int authenticate=0x7f030003;
        public static final int batchoptions=0x7f030004;
        public static final int camera=0x7f030005;
        public static final int dialog_merge=0x7f030006;
        public static final int editimage=0x7f030007;
        public static final int editpage=0x7f030008;
        public static final int pages=0x7f030009;
        public static final int preview=0x7f03000a;
        public static final int projects=0x7f03000b;
        public static final int senditem=0x7f03000c;
        public static final int tab_indicator_holo=0x7f03000d;
        public static final int tt=0x7f03000e;
        public static final int tt_vert=0x7f03000f;
        public static final int view_page=0x7f030010;
        public static final int view_project=0x7f030011;
        public static final int web=0x7f030012;
    }
    public static final class menu {
        public static final int menueditimage=0x7f0b0000;
        public static final int menueditpage=0x7f0b0001;
        public static final int menupages=0x7f0b0002;
        public static final int menuprojects=0x7f0b0003;
        public static final int menuprojects_context=0x7f0b0004;
        public static final int pagescontextmenu=0x7f0b0005;
    }
    public static final class string {
        public static final int about=0x7f090000;
        public static final int about_text=0x7f090001;
        public static final int about_title=0x7f090002;
        public static final int app_name=0x7f090003;
        public static final int askdeleteonepage=0x7f090004;
        public static final int askdeleteonescan=0x7f090005;
        public static final int askdeletepage=0x7f090006;
        public static final int askdeletepages=0x7f090007;
        public static final int askdeletescans=0x7f090008;
        public static final int askmoresoft=0x7f090009;
        public static final int askprocess=0x7f09000a;
        public static final int askprocessafterspymode=0x7f09000b;
        public static final int asksave=0x7f09000c;
        public static final int autocrop=0x7f09000d;
        public static final int autoenhance=0x7f09000e;
        public static final int autoselect=0x7f09000f;
        public static final int autoselectsum=0x7f090010;
        public static final int b_cont=0x7f090011;
        public static final int back=0x7f090012;
        public static final int background=0x7f090013;
        public static final int background_sum=0x7f090014;
        public static final int badparams=0x7f090015;
        public static final int batchdelay=0x7f090016;
        public static final int batchmode_description=0x7f090017;
        public static final int batchmode_label=0x7f090018;
        public static final int batchnote_text=0x7f090019;
        public static final int batchoptions=0x7f09001a;
        public static final int black_board_bl=0x7f09001b;
        public static final int buscard=0x7f09001c;
        public static final int bwdoc=0x7f09001d;
        public static final int bwdoc_sw=0x7f09001e;
        public static final int calculate_tip=0x7f09001f;
        public static final int camera_tip=0x7f090020;
        public static final int cameraprojects_tip=0x7f090021;
        public static final int cancel=0x7f090022;
        public static final int cantcamera=0x7f090023;
        public static final int cantcustomcamera=0x7f090024;
        public static final int cantmerge=0x7f090025;
        public static final int cantopen=0x7f090026;
        public static final int cantopenpage=0x7f090027;
        public static final int cantsdcard=0x7f090028;
        public static final int classic_start=0x7f090029;
        public static final int clean=0x7f09002a;
        public static final int dark=0x7f09002b;
        public static final int delete=0x7f09002c;
        public static final int denoise=0x7f09002d;
        public static final int dialog_creating_document=0x7f09002e;
        public static final int done_tip=0x7f09002f;
        public static final int editimage_done_tip=0x7f090030;
        public static final int editimage_title=0x7f090031;
        public static final int editpage_tip=0x7f090032;
        public static final int editpage_title=0x7f090033;
        public static final int enhance_tip=0x7f090034;
        public static final int enhance_title=0x7f090035;
        public static final int exit_label=0x7f090036;
        public static final int filesaved=0x7f090037;
        public static final int flatten=0x7f090038;
        public static final int grayscale=0x7f090039;
        public static final int help=0x7f09003a;
        public static final int high=0x7f09003b;
        public static final int id=0x7f09003c;
        public static final int imagesize=0x7f09003d;
        public static final int imagesize_sum=0x7f09003e;
        public static final int imgnotloaded=0x7f09003f;
        public static final int import_label=0x7f090040;
        public static final int invert=0x7f090041;
        public static final int jeans=0x7f090042;
        public static final int label_later=0x7f090043;
        public static final int label_process=0x7f090044;
        public static final int label_selected=0x7f090045;
        public static final int language=0x7f090046;
        public static final int later=0x7f090047;
        public static final int leather=0x7f090048;
        public static final int load_tip=0x7f090049;
        public static final int loading=0x7f09004a;
        public static final int loadprojects_tip=0x7f09004b;
        public static final int login_button_cancel=0x7f09004c;
        public static final int login_button_login=0x7f09004d;
        public static final int login_dialog_emailAddress=0x7f09004e;
        public static final int login_dialog_intro=0x7f09004f;
        public static final int login_dialog_password=0x7f090050;
        public static final int login_dialog_remember=0x7f090051;
        public static final int login_dialog_title=0x7f090052;
        public static final int longtap=0x7f090053;
        public static final int low=0x7f090054;
        public static final int main_title=0x7f090055;
        public static final int markpage_tip=0x7f090056;
        public static final int markproject_tip=0x7f090057;
        public static final int medium=0x7f090058;
        public static final int menu_calculate=0x7f090059;
        public static final int menu_camera=0x7f09005a;
        public static final int menu_done=0x7f09005b;
        public static final int menu_edit=0x7f09005c;
        public static final int menu_enhance=0x7f09005d;
        public static final int menu_load=0x7f09005e;
        public static final int menu_new_scan=0x7f09005f;
        public static final int menu_reset=0x7f090060;
        public static final int menu_rotate_ccw=0x7f090061;
        public static final int menu_rotate_cw=0x7f090062;
        public static final int menu_save=0x7f090063;
        public static final int menu_share=0x7f090064;
        public static final int merge=0x7f090065;
        public static final int mergenewname=0x7f090066;
        public static final int modified=0x7f090067;
        public static final int more=0x7f090068;
        public static final int moresoft_label=0x7f090069;
        public static final int moresoft_url=0x7f09006a;
        public static final int myscans_label=0x7f09006b;
        public static final int newname=0x7f09006c;
        public static final int newproject_tip=0x7f09006d;
        public static final int nextpage=0x7f09006e;
        public static final int nextscan=0x7f09006f;
        public static final int nill=0x7f090070;
        public static final int no=0x7f090071;
        public static final int nomemory=0x7f090072;
        public static final int noproc=0x7f090073;
        public static final int norate=0x7f090074;
        public static final int nothingundo=0x7f090075;
        public static final int notinfree=0x7f090076;
        public static final int notinfree_ns=0x7f090077;
        public static final int notlimitted=0x7f090078;
        public static final int ok=0x7f090079;
        public static final int one=0x7f09007a;
        public static final int onlyonepage=0x7f09007b;
        public static final int output=0x7f09007c;
        public static final int pagenotsel=0x7f09007d;
        public static final int pagenum=0x7f09007e;
        public static final int pages=0x7f09007f;
        public static final int pages_title=0x7f090080;
        public static final int papersize=0x7f090081;
        public static final int papersize_sum=0x7f090082;
        public static final int pref_interface=0x7f090083;
        public static final int pref_processing=0x7f090084;
        public static final int preset_button_tip=0x7f090085;
        public static final int preset_title=0x7f090086;
        public static final int preview=0x7f090087;
        public static final int prevpage=0x7f090088;
        public static final int prevscan=0x7f090089;
        public static final int procesas_text=0x7f09008a;
        public static final int process_preset=0x7f09008b;
        public static final int processing=0x7f09008c;
        public static final int projects_title=0x7f09008d;
        public static final int projnotsel=0x7f09008e;
        public static final int quality=0x7f09008f;
        public static final int quality_sum=0x7f090090;
        public static final int ratedlgtitle=0x7f090091;
        public static final int ratemsg=0x7f090092;
        public static final int receipt=0x7f090093;
        public static final int redo=0x7f090094;
        public static final int reedit=0x7f090095;
        public static final int reedit_tip=0x7f090096;
        public static final int rename=0x7f090097;
        public static final int rename_title=0x7f090098;
        public static final int reset_tip=0x7f090099;
        public static final int rotate_tip=0x7f09009a;
        public static final int save_tip=0x7f09009b;
        public static final int saveas=0x7f09009c;
        public static final int saveimg=0x7f09009d;
        public static final int saveimg_title=0x7f09009e;
        public static final int savepdf=0x7f09009f;
        public static final int savescan_tip=0x7f0900a0;
        public static final int scannopagesave=0x7f0900a1;
        public static final int scannopagesend=0x7f0900a2;
        public static final int seL_presets_title=0x7f0900a3;
        public static final int selectpicture=0x7f0900a4;
        public static final int send_title=0x7f0900a5;
        public static final int sendimg=0x7f0900a6;
        public static final int sendpdf=0x7f0900a7;
        public static final int sendprefix=0x7f0900a8;
        public static final int sendzip=0x7f0900a9;
        public static final int settings_label=0x7f0900aa;
        public static final int settings_title=0x7f0900ab;
        public static final int share_tip=0x7f0900ac;
        public static final int share_title=0x7f0900ad;
        public static final int shareimg_title=0x7f0900ae;
        public static final int sharescan_tip=0x7f0900af;
        public static final int shotphoto_description=0x7f0900b0;
        public static final int shotphoto_label=0x7f0900b1;
        public static final int size=0x7f0900b2;
        public static final int slow_note=0x7f0900b3;
        public static final int spyshot=0x7f0900b4;
        public static final int start=0x7f0900b5;
        public static final int street=0x7f0900b6;
        public static final int systemcamera=0x7f0900b7;
        public static final int three=0x7f0900b8;
        public static final int threshold=0x7f0900b9;
        public static final int toast_failed_to_create_document=0x7f0900ba;
        public static final int toomachbatch1=0x7f0900bb;
        public static final int toomachbatch2=0x7f0900bc;
        public static final int toomachbatch2short=0x7f0900bd;
        public static final int topofpage=0x7f0900be;
        public static final int two=0x7f0900bf;
        public static final int undo=0x7f0900c0;
        public static final int vibration=0x7f0900c1;
        public static final int vibration_sum=0x7f0900c2;
        public static final int view_document_name=0x7f0900c3;
        public static final int view_keep_selected_pages=0x7f0900c4;
        public static final int watermark=0x7f0900c5;
        public static final int white=0x7f0900c6;
        public static final int white_board_col=0x7f0900c7;
        public static final int wood=0x7f0900c8;
        public static final int yes=0x7f0900c9;
        public static final int zoom_camera_tip=0x7f0900ca;
    }
    public static final class array {
        public static final int background=0x7f050000;
        public static final int background_val=0x7f050001;
        public static final int compression=0x7f050002;
        public static final int compression_val=0x7f050003;
        public static final int enhance=0x7f050004;
        public static final int imagesizes=0x7f050005;
        public static final int languages=0x7f050006;
        public static final int languages_val=0x7f050007;
        public static final int papersizes=0x7f050008;
        public static final int papersizes_val=0x7f050009;
        public static final int presets=0x7f05000a;
        public static final int presets_nono=0x7f05000b;
        public static final int saveimg=0x7f05000c;
        public static final int shareimg=0x7f05000d;
        public static final int sharescan=0x7f05000e;
    }
    public static final class xml {
        public static final int settings=0x7f040000;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a DragDropListView.
         * 
         * @see #DragDropListView_dragndrop_background
         * @see #DragDropListView_expanded_height
         * @see #DragDropListView_grabber
         * @see #DragDropListView_normal_height
         * @see #DragDropListView_remove_mode
         */
        public static final int[] DragDropListView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#dragndrop_background}
         * attribute's value can be found in the {@link #DragDropListView} array.
         * 
         * @attr name com.mivora.scannypaid:dragndrop_background
         */
        public static final int DragDropListView_dragndrop_background = 3;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#expanded_height}
         * attribute's value can be found in the {@link #DragDropListView} array.
         * 
         * @attr name com.mivora.scannypaid:expanded_height
         */
        public static final int DragDropListView_expanded_height = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#grabber}
         * attribute's value can be found in the {@link #DragDropListView} array.
         * 
         * @attr name com.mivora.scannypaid:grabber
         */
        public static final int DragDropListView_grabber = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#normal_height}
         * attribute's value can be found in the {@link #DragDropListView} array.
         * 
         * @attr name com.mivora.scannypaid:normal_height
         */
        public static final int DragDropListView_normal_height = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#remove_mode}
         * attribute's value can be found in the {@link #DragDropListView} array.
         * 
         * @attr name com.mivora.scannypaid:remove_mode
         */
        public static final int DragDropListView_remove_mode = 4;
        /**
         * Attributes that can be used with a TabWidget.
         * 
         * @see #TabWidget_divider
         * @see #TabWidget_tabLayout
         * @see #TabWidget_tabStripEnabled
         * @see #TabWidget_tabStripLeft
         * @see #TabWidget_tabStripRight
         */
        public static final int[] TabWidget = {
            0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008,
            0x7f010009
        };
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#divider}
         * attribute's value can be found in the {@link #TabWidget} array.
         * 
         * @attr name com.mivora.scannypaid:divider
         */
        public static final int TabWidget_divider = 0;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#tabLayout}
         * attribute's value can be found in the {@link #TabWidget} array.
         * 
         * @attr name com.mivora.scannypaid:tabLayout
         */
        public static final int TabWidget_tabLayout = 4;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#tabStripEnabled}
         * attribute's value can be found in the {@link #TabWidget} array.
         * 
         * @attr name com.mivora.scannypaid:tabStripEnabled
         */
        public static final int TabWidget_tabStripEnabled = 1;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#tabStripLeft}
         * attribute's value can be found in the {@link #TabWidget} array.
         * 
         * @attr name com.mivora.scannypaid:tabStripLeft
         */
        public static final int TabWidget_tabStripLeft = 2;
        /**
         * <p>This symbol is the offset where the {@link com.mivora.scannypaid.R.attr#tabStripRight}
         * attribute's value can be found in the {@link #TabWidget} array.
         * 
         * @attr name com.mivora.scannypaid:tabStripRight
         */
        public static final int TabWidget_tabStripRight = 3;
    }
}
