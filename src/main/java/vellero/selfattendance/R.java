package vellero.selfattendance;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }

        public static final int slide_in_right = 0x7f01002e;
        public static final int slide_out_right = 0x7f01002f;
    }

    public static final class array {
        private array() {
        }

        public static final int com_google_android_gms_fonts_certs = 0x7f030000;
        public static final int com_google_android_gms_fonts_certs_dev = 0x7f030001;
        public static final int com_google_android_gms_fonts_certs_prod = 0x7f030002;
        public static final int preloaded_fonts = 0x7f030003;
    }

    public static final class color {
        private color() {
        }

        public static final int absent = 0x7f060019;
        public static final int black = 0x7f060037;
        public static final int blue = 0x7f060038;
        public static final int blue_gray = 0x7f060039;
        public static final int card_bg = 0x7f060048;
        public static final int divider_color = 0x7f060082;
        public static final int google_drive_accent = 0x7f060087;
        public static final int google_drive_background = 0x7f060088;
        public static final int google_drive_error = 0x7f060089;
        public static final int google_drive_highlight = 0x7f06008a;
        public static final int google_drive_primary = 0x7f06008b;
        public static final int google_drive_theme_color = 0x7f06008c;
        public static final int gray = 0x7f06008d;
        public static final int half_day = 0x7f06008e;
        public static final int header_bg_color = 0x7f06008f;
        public static final int holiday = 0x7f060092;
        public static final int ic_launcher_background = 0x7f060093;
        public static final int input_bg = 0x7f060094;
        public static final int no_subject_color = 0x7f0603dd;
        public static final int note = 0x7f0603de;
        public static final int overtime = 0x7f0603e1;
        public static final int present = 0x7f0603e2;
        public static final int purple_200 = 0x7f0603eb;
        public static final int purple_500 = 0x7f0603ec;
        public static final int purple_700 = 0x7f0603ed;
        public static final int screen_bg = 0x7f0603f0;
        public static final int selected_row_bg = 0x7f0603f5;
        public static final int shift_afternoon = 0x7f0603f6;
        public static final int shift_general = 0x7f0603f7;
        public static final int shift_morning = 0x7f0603f8;
        public static final int shift_night = 0x7f0603f9;
        public static final int sign_in = 0x7f0603fa;
        public static final int teal_200 = 0x7f060401;
        public static final int teal_700 = 0x7f060402;
        public static final int text_primary = 0x7f060403;
        public static final int text_secondary = 0x7f060404;
        public static final int tip = 0x7f060405;
        public static final int transparent_green = 0x7f060408;
        public static final int transparent_orange = 0x7f060409;
        public static final int transparent_red = 0x7f06040a;
        public static final int white = 0x7f06040b;
        public static final int widget_bg = 0x7f06040c;
        public static final int widget_bg_dark = 0x7f06040d;
        public static final int widget_chip_neutral = 0x7f06040e;
        public static final int widget_chip_neutral_dark = 0x7f06040f;
        public static final int widget_divider = 0x7f060410;
        public static final int widget_divider_dark = 0x7f060411;
        public static final int widget_text_primary = 0x7f060412;
        public static final int widget_text_primary_dark = 0x7f060413;
        public static final int widget_text_secondary = 0x7f060414;
        public static final int widget_text_secondary_dark = 0x7f060415;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int backup_restore_button_height = 0x7f07005a;
        public static final int backup_restore_button_text_size = 0x7f07005b;
        public static final int cal_info_margin = 0x7f07005e;
        public static final int cal_info_text = 0x7f07005f;
        public static final int current_day_stroke = 0x7f07006b;
        public static final int day_text_size = 0x7f07006c;
        public static final int elevation = 0x7f0700a3;
        public static final int fab_margin = 0x7f0700a4;
        public static final int general_padding = 0x7f0700a8;
        public static final int note_prompt_button_text_size = 0x7f070461;
        public static final int prompt_button_height = 0x7f070471;
        public static final int prompt_button_text_size = 0x7f070472;
        public static final int prompt_button_width = 0x7f070473;
        public static final int tv_padding = 0x7f07047d;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int about_image = 0x7f080083;
        public static final int absent_btn_bg = 0x7f080084;
        public static final int add_icon = 0x7f080085;
        public static final int attendance_method_bg = 0x7f0800b7;
        public static final int backup_image = 0x7f0800ba;
        public static final int backup_info_border = 0x7f0800bb;
        public static final int backup_restore_button_border = 0x7f0800bc;
        public static final int backup_restore_delete_button_border_ontouch = 0x7f0800bd;
        public static final int black_cursor = 0x7f0800be;
        public static final int calendar_cell_border = 0x7f0800c7;
        public static final int cancel_button_border = 0x7f0800c8;
        public static final int cancel_icon = 0x7f0800c9;
        public static final int contact_image = 0x7f0800dd;
        public static final int current_absent = 0x7f0800de;
        public static final int current_date_border = 0x7f0800df;
        public static final int current_half_day = 0x7f0800e0;
        public static final int current_present = 0x7f0800e1;
        public static final int date_image = 0x7f0800e2;
        public static final int determinate_progressbar_bg = 0x7f0800e8;
        public static final int drive_backup_restore_button_border = 0x7f0800e9;
        public static final int drive_card_background = 0x7f0800ea;
        public static final int drive_sign_in_button = 0x7f0800eb;
        public static final int drive_watermark = 0x7f0800ec;
        public static final int edit_text_background = 0x7f0800ed;
        public static final int edit_text_disabled_background = 0x7f0800ee;
        public static final int edit_text_enabled_background = 0x7f0800ef;
        public static final int half_day_btn_bg = 0x7f0800f2;
        public static final int header_bg = 0x7f0800f3;
        public static final int header_image = 0x7f0800f4;
        public static final int ic_absent = 0x7f0800f5;
        public static final int ic_add = 0x7f0800f6;
        public static final int ic_add_subject = 0x7f0800f7;
        public static final int ic_add_white_v2 = 0x7f0800f8;
        public static final int ic_backup = 0x7f0800fa;
        public static final int ic_balance = 0x7f0800fb;
        public static final int ic_calculate_salary = 0x7f0800fc;
        public static final int ic_cancel_blue = 0x7f080103;
        public static final int ic_cancel_green = 0x7f080104;
        public static final int ic_cancel_note = 0x7f080105;
        public static final int ic_cancel_ot = 0x7f080106;
        public static final int ic_cancel_rename = 0x7f080107;
        public static final int ic_child_privacy_mode = 0x7f080108;
        public static final int ic_clear = 0x7f080109;
        public static final int ic_clear_edit_text = 0x7f08010b;
        public static final int ic_continue_blue = 0x7f08010d;
        public static final int ic_continue_red = 0x7f08010e;
        public static final int ic_dark_mode = 0x7f08010f;
        public static final int ic_data_consent = 0x7f080110;
        public static final int ic_delete_1 = 0x7f080111;
        public static final int ic_delete_backup = 0x7f080112;
        public static final int ic_delete_note = 0x7f080113;
        public static final int ic_delete_ot = 0x7f080114;
        public static final int ic_do_not_share = 0x7f080115;
        public static final int ic_drive_backup = 0x7f080116;
        public static final int ic_drive_restore = 0x7f080117;
        public static final int ic_email_blue = 0x7f080118;
        public static final int ic_expand = 0x7f080119;
        public static final int ic_feedback = 0x7f08011c;
        public static final int ic_google_drive = 0x7f08011d;
        public static final int ic_half_day = 0x7f08011e;
        public static final int ic_launcher_foreground = 0x7f080120;
        public static final int ic_leave = 0x7f080121;
        public static final int ic_lock = 0x7f080122;
        public static final int ic_login_logout = 0x7f080123;
        public static final int ic_more = 0x7f080127;
        public static final int ic_more_info = 0x7f080128;
        public static final int ic_next = 0x7f08012e;
        public static final int ic_note = 0x7f08012f;
        public static final int ic_ok_sal_calc = 0x7f080130;
        public static final int ic_ot = 0x7f080131;
        public static final int ic_present = 0x7f080135;
        public static final int ic_prev = 0x7f080136;
        public static final int ic_privacy_policy = 0x7f080137;
        public static final int ic_purchase = 0x7f080138;
        public static final int ic_purchase_1 = 0x7f080139;
        public static final int ic_purchase_text = 0x7f08013a;
        public static final int ic_quick_attendance = 0x7f08013b;
        public static final int ic_reminder = 0x7f08013c;
        public static final int ic_rename = 0x7f08013d;
        public static final int ic_reports = 0x7f08013e;
        public static final int ic_reset = 0x7f08013f;
        public static final int ic_restore = 0x7f080140;
        public static final int ic_save_excel_custom = 0x7f080141;
        public static final int ic_save_pdf_custom = 0x7f080142;
        public static final int ic_search = 0x7f080143;
        public static final int ic_search_attendance = 0x7f080144;
        public static final int ic_search_gray = 0x7f080146;
        public static final int ic_select_all = 0x7f080147;
        public static final int ic_share_excel = 0x7f080148;
        public static final int ic_share_pdf = 0x7f080149;
        public static final int ic_shift_afternoon = 0x7f08014a;
        public static final int ic_shift_general = 0x7f08014b;
        public static final int ic_shift_morning = 0x7f08014c;
        public static final int ic_shift_night = 0x7f08014d;
        public static final int ic_show_options_note = 0x7f08014e;
        public static final int ic_tip = 0x7f08014f;
        public static final int ic_verify = 0x7f080150;
        public static final int ic_warning = 0x7f080151;
        public static final int ic_weekly_off = 0x7f080152;
        public static final int ic_welcome_32 = 0x7f080153;
        public static final int info_image = 0x7f080154;
        public static final int linear_layout_border = 0x7f080155;
        public static final int manual_image = 0x7f080179;
        public static final int note_button_border = 0x7f0801ce;
        public static final int ot_button_border = 0x7f0801dc;
        public static final int popup_menu_bg = 0x7f0801dd;
        public static final int present_btn_bg = 0x7f0801de;
        public static final int prev_next_button_bg = 0x7f0801df;
        public static final int prompt_background = 0x7f0801e0;
        public static final int prompt_background_backup_restore = 0x7f0801e1;
        public static final int prompt_background_note = 0x7f0801e2;
        public static final int prompt_background_ot = 0x7f0801e3;
        public static final int purchase_bg = 0x7f0801e4;
        public static final int purchase_bg_reports = 0x7f0801e5;
        public static final int purchase_button_bg = 0x7f0801e6;
        public static final int quick_note_img = 0x7f0801e7;
        public static final int rate_image = 0x7f0801e8;
        public static final int rename_bg = 0x7f0801e9;
        public static final int save_pdf_button_bg = 0x7f0801ea;
        public static final int selected_method_excel_border = 0x7f0801eb;
        public static final int selected_method_pdf_border = 0x7f0801ec;
        public static final int selection_count_bg = 0x7f0801ed;
        public static final int settings_image = 0x7f0801ee;
        public static final int sign_in_border = 0x7f0801ef;
        public static final int subject_row_border = 0x7f0801f0;
        public static final int subject_row_selected = 0x7f0801f1;
        public static final int subject_title_border = 0x7f0801f2;
        public static final int toolbar_shadow = 0x7f0801f4;
        public static final int verify_purchase_bg_reports = 0x7f0801f7;
        public static final int verify_purchase_button_bg = 0x7f0801f8;
        public static final int view_bg = 0x7f0801f9;
        public static final int view_bg_2 = 0x7f0801fa;
        public static final int widget_background = 0x7f0801fb;
        public static final int widget_background_dark = 0x7f0801fc;
        public static final int widget_btn_absent = 0x7f0801fd;
        public static final int widget_btn_half_day = 0x7f0801fe;
        public static final int widget_btn_present = 0x7f0801ff;
        public static final int widget_chip_neutral = 0x7f080200;
        public static final int widget_chip_neutral_dark = 0x7f080201;
        public static final int widget_chip_other = 0x7f080202;
    }

    public static final class font {
        private font() {
        }

        public static final int lato = 0x7f090000;
        public static final int roboto = 0x7f090001;
        public static final int roboto_mono_thin = 0x7f090002;
        public static final int roboto_thin = 0x7f090003;
        public static final int source_sans_pro = 0x7f090004;
        public static final int source_sans_pro_extralight = 0x7f090005;
        public static final int source_sans_pro_light = 0x7f090006;
    }

    public static final class id {
        private id() {
        }

        public static final int absent = 0x7f0a000f;
        public static final int absent_all = 0x7f0a0010;
        public static final int action_absent = 0x7f0a0036;
        public static final int action_delete = 0x7f0a0041;
        public static final int action_half_day = 0x7f0a0043;
        public static final int action_premium = 0x7f0a004a;
        public static final int action_present = 0x7f0a004b;
        public static final int action_rename = 0x7f0a004c;
        public static final int action_reset = 0x7f0a004d;
        public static final int action_select_all = 0x7f0a004e;
        public static final int ad_container_attendance = 0x7f0a0053;
        public static final int add_ot_et = 0x7f0a0059;
        public static final int add_ot_et_1 = 0x7f0a005a;
        public static final int add_subject = 0x7f0a005b;
        public static final int at_suggestion = 0x7f0a007d;
        public static final int att_by_date = 0x7f0a007e;
        public static final int att_by_date_absent = 0x7f0a007f;
        public static final int att_by_date_attendance = 0x7f0a0080;
        public static final int att_by_date_attendance_title = 0x7f0a0081;
        public static final int att_by_date_half_day = 0x7f0a0082;
        public static final int att_by_date_more_info = 0x7f0a0083;
        public static final int att_by_date_ot_hours = 0x7f0a0084;
        public static final int att_by_date_percent = 0x7f0a0085;
        public static final int att_by_date_present = 0x7f0a0086;
        public static final int attendance_method = 0x7f0a0087;
        public static final int attendance_method_all_months = 0x7f0a0088;
        public static final int attendance_method_all_months_sal_calc = 0x7f0a0089;
        public static final int attendance_method_by_month = 0x7f0a008a;
        public static final int attendance_method_by_month_sal_calc = 0x7f0a008b;
        public static final int attendance_method_from_date_to_date = 0x7f0a008c;
        public static final int attendance_method_from_date_to_date_sal_calc = 0x7f0a008d;
        public static final int backup_restore = 0x7f0a0096;
        public static final int backup_restore_banner = 0x7f0a0097;
        public static final int backup_restore_warning = 0x7f0a0098;
        public static final int by_name = 0x7f0a00af;
        public static final int by_time = 0x7f0a00b0;
        public static final int calendarRecyclerView = 0x7f0a00b2;
        public static final int calendar_fragment_container = 0x7f0a00b3;
        public static final int cellDayText = 0x7f0a00b7;
        public static final int cellInfoText = 0x7f0a00b8;
        public static final int child_privacy_mode_switch = 0x7f0a00c3;
        public static final int consent_switch = 0x7f0a00ce;
        public static final int custom_calendar_got_it = 0x7f0a00dc;
        public static final int custom_calendar_got_it_layout = 0x7f0a00dd;
        public static final int custom_calendar_root_layout = 0x7f0a00de;
        public static final int date_wise_at = 0x7f0a00e2;
        public static final int day_details_date = 0x7f0a00e3;
        public static final int day_details_note = 0x7f0a00e4;
        public static final int day_details_note_root_layout = 0x7f0a00e5;
        public static final int day_details_ot = 0x7f0a00e6;
        public static final int day_details_ot_root_layout = 0x7f0a00e7;
        public static final int demo = 0x7f0a00ed;
        public static final int do_not_sale_switch = 0x7f0a00fe;
        public static final int drawer = 0x7f0a00ff;
        public static final int drive_backup = 0x7f0a0100;
        public static final int drive_feature_card = 0x7f0a0101;
        public static final int drive_feature_container = 0x7f0a0102;
        public static final int drive_feature_subtitle = 0x7f0a0103;
        public static final int drive_feature_title = 0x7f0a0104;
        public static final int drive_google_sign_in = 0x7f0a0105;
        public static final int drive_last_backup = 0x7f0a0106;
        public static final int drive_last_backup_section = 0x7f0a0107;
        public static final int drive_restore = 0x7f0a0108;
        public static final int drive_terms_of_use = 0x7f0a0109;
        public static final int drive_watermark = 0x7f0a010a;
        public static final int fbr_backup = 0x7f0a0128;
        public static final int fbr_delete_backup = 0x7f0a0129;
        public static final int fbr_google_sign_in = 0x7f0a012a;
        public static final int fbr_last_backup = 0x7f0a012b;
        public static final int fbr_last_backup_section = 0x7f0a012c;
        public static final int fbr_progress_bar = 0x7f0a012d;
        public static final int fbr_restore = 0x7f0a012e;
        public static final int fbr_toolbar = 0x7f0a012f;
        public static final int half_day = 0x7f0a0149;
        public static final int home_content = 0x7f0a0150;
        public static final int imageView4 = 0x7f0a015c;
        public static final int input_prompt_root_layout = 0x7f0a0163;
        public static final int linearLayout = 0x7f0a0175;
        public static final int linearLayout2 = 0x7f0a0176;
        public static final int linearLayout3 = 0x7f0a0177;
        public static final int main_container = 0x7f0a017c;
        public static final int main_layout = 0x7f0a017d;
        public static final int monthYearTV = 0x7f0a019b;
        public static final int more_info = 0x7f0a01a2;
        public static final int navigation = 0x7f0a01c7;
        public static final int next_month_button = 0x7f0a01d5;
        public static final int note_prompt_add = 0x7f0a01db;
        public static final int note_prompt_cancel = 0x7f0a01dc;
        public static final int note_prompt_delete = 0x7f0a01dd;
        public static final int note_prompt_edit_text_0 = 0x7f0a01de;
        public static final int note_prompt_edit_text_1 = 0x7f0a01df;
        public static final int note_prompt_options = 0x7f0a01e0;
        public static final int ot_hours = 0x7f0a01f9;
        public static final int ot_prompt_add = 0x7f0a01fa;
        public static final int ot_prompt_cancel = 0x7f0a01fb;
        public static final int ot_prompt_delete = 0x7f0a01fc;
        public static final int ot_text = 0x7f0a01fd;
        public static final int over_a = 0x7f0a0200;
        public static final int over_cl = 0x7f0a0201;
        public static final int over_g = 0x7f0a0202;
        public static final int over_holiday = 0x7f0a0203;
        public static final int over_leave_set_balance = 0x7f0a0204;
        public static final int over_m = 0x7f0a0205;
        public static final int over_n = 0x7f0a0206;
        public static final int over_ol = 0x7f0a0207;
        public static final int over_pl = 0x7f0a0208;
        public static final int over_sl = 0x7f0a0209;
        public static final int over_total_leaves = 0x7f0a020a;
        public static final int over_total_shifts = 0x7f0a020b;
        public static final int over_week_off = 0x7f0a020c;
        public static final int percent = 0x7f0a0219;
        public static final int picker_month = 0x7f0a021a;
        public static final int picker_year = 0x7f0a021b;
        public static final int pop_a = 0x7f0a021d;
        public static final int pop_absent = 0x7f0a021e;
        public static final int pop_c = 0x7f0a021f;
        public static final int pop_cl = 0x7f0a0220;
        public static final int pop_delete = 0x7f0a0221;
        public static final int pop_g = 0x7f0a0222;
        public static final int pop_half_day = 0x7f0a0223;
        public static final int pop_holiday = 0x7f0a0224;
        public static final int pop_leave = 0x7f0a0225;
        public static final int pop_m = 0x7f0a0226;
        public static final int pop_more = 0x7f0a0227;
        public static final int pop_n = 0x7f0a0228;
        public static final int pop_note = 0x7f0a0229;
        public static final int pop_ol = 0x7f0a022a;
        public static final int pop_ot = 0x7f0a022b;
        public static final int pop_pl = 0x7f0a022c;
        public static final int pop_present = 0x7f0a022d;
        public static final int pop_remove = 0x7f0a022e;
        public static final int pop_rename = 0x7f0a022f;
        public static final int pop_reset = 0x7f0a0230;
        public static final int pop_salary = 0x7f0a0231;
        public static final int pop_shift = 0x7f0a0232;
        public static final int pop_sl = 0x7f0a0233;
        public static final int pop_week_off = 0x7f0a0234;
        public static final int premium_card = 0x7f0a0237;
        public static final int present = 0x7f0a0238;
        public static final int present_all = 0x7f0a0239;
        public static final int prev_month_button = 0x7f0a023b;
        public static final int price = 0x7f0a023c;
        public static final int prompt__calculate_salary = 0x7f0a023f;
        public static final int prompt__calculate_salary_cancel = 0x7f0a0240;
        public static final int prompt__calculate_salary_ot_per_hour_sal = 0x7f0a0241;
        public static final int prompt__calculate_salary_per_day_sal = 0x7f0a0242;
        public static final int prompt_add = 0x7f0a0243;
        public static final int prompt_calculate_salary_attendance_method = 0x7f0a0244;
        public static final int prompt_calculate_salary_salary_text = 0x7f0a0245;
        public static final int prompt_calculate_salary_select_attendance_method = 0x7f0a0246;
        public static final int prompt_cancel = 0x7f0a0247;
        public static final int prompt_edit_text_0 = 0x7f0a0248;
        public static final int prompt_edit_text_0_1 = 0x7f0a0249;
        public static final int prompt_edit_text_1 = 0x7f0a024a;
        public static final int prompt_edit_text_2 = 0x7f0a024b;
        public static final int prompt_edit_text_3 = 0x7f0a024c;
        public static final int prompt_edit_text_4 = 0x7f0a024d;
        public static final int prompt_month_year_picker_cancel = 0x7f0a024e;
        public static final int prompt_month_year_picker_ok = 0x7f0a024f;
        public static final int prompt_progress_dialog_text_view = 0x7f0a0250;
        public static final int prompt_report_method_cancel = 0x7f0a0251;
        public static final int prompt_report_method_custom_date = 0x7f0a0252;
        public static final int prompt_report_method_custom_dates = 0x7f0a0253;
        public static final int prompt_report_method_download = 0x7f0a0254;
        public static final int prompt_report_method_lifetime = 0x7f0a0255;
        public static final int prompt_report_method_month = 0x7f0a0256;
        public static final int prompt_report_method_month_name = 0x7f0a0257;
        public static final int prompt_report_method_notify = 0x7f0a0258;
        public static final int prompt_report_method_progress_bar = 0x7f0a0259;
        public static final int prompt_report_method_select_custom_date = 0x7f0a025a;
        public static final int prompt_report_method_select_month = 0x7f0a025b;
        public static final int prompt_report_method_title = 0x7f0a025c;
        public static final int prompt_text_view_1 = 0x7f0a025d;
        public static final int prompt_text_view_2 = 0x7f0a025e;
        public static final int prompt_watch_ad_progress_bar = 0x7f0a025f;
        public static final int prompt_watch_ad_watch_ad = 0x7f0a0260;
        public static final int purchase_activity_toolbar = 0x7f0a0262;
        public static final int purchase_progress_bar = 0x7f0a0263;
        public static final int purchase_view = 0x7f0a0264;
        public static final int quick_at = 0x7f0a0265;
        public static final int report_sub_row = 0x7f0a026b;
        public static final int report_subject_name = 0x7f0a026c;
        public static final int report_subject_save_excel = 0x7f0a026d;
        public static final int report_subject_save_pdf = 0x7f0a026e;
        public static final int report_suggestion_text = 0x7f0a026f;
        public static final int reports = 0x7f0a0270;
        public static final int reports_activity_toolbar = 0x7f0a0271;
        public static final int reports_all_month = 0x7f0a0272;
        public static final int reports_demo = 0x7f0a0273;
        public static final int reports_expiry_date = 0x7f0a0274;
        public static final int reports_fbr_google_sign_in = 0x7f0a0275;
        public static final int reports_price = 0x7f0a0276;
        public static final int reports_purchase_progress_bar = 0x7f0a0277;
        public static final int reports_save_excel = 0x7f0a0278;
        public static final int reports_save_pdf = 0x7f0a0279;
        public static final int reports_sign_in_progress_bar = 0x7f0a027a;
        public static final int reports_sign_in_view = 0x7f0a027b;
        public static final int reports_subject_list = 0x7f0a027c;
        public static final int reports_verify_note = 0x7f0a027d;
        public static final int reports_verify_purchase = 0x7f0a027e;
        public static final int reports_view = 0x7f0a027f;
        public static final int reports_warning = 0x7f0a0280;
        public static final int row_absent_button = 0x7f0a028a;
        public static final int row_buttons = 0x7f0a028b;
        public static final int row_half_day_button = 0x7f0a028c;
        public static final int row_month_count = 0x7f0a028e;
        public static final int row_present_button = 0x7f0a028f;
        public static final int row_root = 0x7f0a0290;
        public static final int row_status_chip = 0x7f0a0291;
        public static final int row_subject = 0x7f0a0292;
        public static final int search_attendance1 = 0x7f0a029d;
        public static final int search_subject = 0x7f0a02a7;
        public static final int select_attendance_method = 0x7f0a02a9;
        public static final int select_date = 0x7f0a02aa;
        public static final int selection_action_bar = 0x7f0a02ad;
        public static final int selection_close = 0x7f0a02ae;
        public static final int selection_count = 0x7f0a02af;
        public static final int send_feedback = 0x7f0a02b1;
        public static final int settings = 0x7f0a02b2;
        public static final int settings_add_widget = 0x7f0a02b3;
        public static final int settings_dark_mode_switch = 0x7f0a02b4;
        public static final int settings_lock_attendance_switch = 0x7f0a02b5;
        public static final int settings_prefer_note_switch = 0x7f0a02b6;
        public static final int settings_privacy_policy = 0x7f0a02b7;
        public static final int settings_reminder_subjects = 0x7f0a02b8;
        public static final int settings_reminder_switch = 0x7f0a02b9;
        public static final int settings_reminder_time = 0x7f0a02ba;
        public static final int settings_widget_subject = 0x7f0a02bb;
        public static final int sort_all = 0x7f0a02cc;
        public static final int sub_row = 0x7f0a02e4;
        public static final int subject_list = 0x7f0a02e5;
        public static final int subject_name = 0x7f0a02e6;
        public static final int subject_row_progress_percent = 0x7f0a02e7;
        public static final int subject_row_progressbar = 0x7f0a02e8;
        public static final int suggestion_text = 0x7f0a02eb;
        public static final int toolbar = 0x7f0a0313;
        public static final int toolbar_cal = 0x7f0a0314;
        public static final int toolbar_settings = 0x7f0a0315;
        public static final int verify_note = 0x7f0a032a;
        public static final int verify_purchase = 0x7f0a032b;
        public static final int warning_prompt_cancel = 0x7f0a0337;
        public static final int warning_prompt_continue = 0x7f0a0338;
        public static final int warning_prompt_root_layout = 0x7f0a0339;
        public static final int warning_prompt_text = 0x7f0a033a;
        public static final int warning_prompt_title = 0x7f0a033b;
        public static final int widget_app_label = 0x7f0a033e;
        public static final int widget_date = 0x7f0a033f;
        public static final int widget_divider_line = 0x7f0a0340;
        public static final int widget_empty = 0x7f0a0341;
        public static final int widget_header = 0x7f0a0342;
        public static final int widget_premium_hint = 0x7f0a0343;
        public static final int widget_root_layout = 0x7f0a0344;
        public static final int widget_subject_count = 0x7f0a0345;
        public static final int widget_subject_list = 0x7f0a0346;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_attendance_by_date = 0x7f0d001c;
        public static final int activity_main = 0x7f0d001d;
        public static final int add_note_prompt = 0x7f0d001e;
        public static final int add_ot_prompt = 0x7f0d001f;
        public static final int backup_restore_purchase = 0x7f0d0022;
        public static final int calculate_salary_prompt = 0x7f0d0025;
        public static final int calendar_cell = 0x7f0d0026;
        public static final int custom_calendar = 0x7f0d0028;
        public static final int date_picker_dialog = 0x7f0d002a;
        public static final int day_details = 0x7f0d002b;
        public static final int firebase_backup_restore = 0x7f0d003b;
        public static final int header = 0x7f0d003c;
        public static final int input_prompt = 0x7f0d003f;
        public static final int more_info_prompt = 0x7f0d006a;
        public static final int prompt_progress_dialog = 0x7f0d0091;
        public static final int prompt_report_method = 0x7f0d0092;
        public static final int prompt_watch_ad = 0x7f0d0093;
        public static final int report_subject = 0x7f0d0094;
        public static final int reports = 0x7f0d0095;
        public static final int settings = 0x7f0d0099;
        public static final int subject_row = 0x7f0d009a;
        public static final int warning_prompt = 0x7f0d009c;
        public static final int widget_attendance = 0x7f0d009d;
        public static final int widget_subject_row = 0x7f0d009e;
    }

    public static final class menu {
        private menu() {
        }

        public static final int add_subject_menu = 0x7f0f0000;
        public static final int attendance_method_menu = 0x7f0f0001;
        public static final int attendance_method_menu_for_sal_calc = 0x7f0f0002;
        public static final int cal_day_menu = 0x7f0f0004;
        public static final int cal_option_menu_overall = 0x7f0f0005;
        public static final int main = 0x7f0f0007;
        public static final int main_option_menu = 0x7f0f0008;
        public static final int menu_purchase = 0x7f0f000a;
        public static final int sub_edit_menu = 0x7f0f000b;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f100000;
        public static final int ic_launcher_foreground = 0x7f100001;
        public static final int ic_launcher_round = 0x7f100002;
    }

    public static final class string {
        private string() {
        }

        public static final int absent = 0x7f13001b;
        public static final int absent_0 = 0x7f13001c;
        public static final int add_note = 0x7f13001d;
        public static final int add_ot = 0x7f13001e;
        public static final int add_subject = 0x7f13001f;
        public static final int app_name = 0x7f130023;
        public static final int are_you_sure = 0x7f130031;
        public static final int at_suggestion_text = 0x7f130032;
        public static final int attendance_for_this_month = 0x7f130033;
        public static final int backup = 0x7f130034;
        public static final int backup_all_attendance_data = 0x7f130035;
        public static final int backup_instruction = 0x7f130036;
        public static final int backup_restore = 0x7f130037;
        public static final int backup_restore_info = 0x7f130038;
        public static final int bold_dash = 0x7f130039;
        public static final int calculate_sal = 0x7f130045;
        public static final int calculate_salary = 0x7f130046;
        public static final int class_prompt = 0x7f130051;
        public static final int clear = 0x7f130052;
        public static final int click_here_to_select_date = 0x7f130054;
        public static final int click_on_symbol_to_add_subject = 0x7f130055;
        public static final int close = 0x7f130056;
        public static final int db_drop = 0x7f13006a;
        public static final int default_web_client_id = 0x7f13006b;
        public static final int delete = 0x7f13006c;
        public static final int delete_all_subjects = 0x7f13006d;
        public static final int display_total_attendance = 0x7f13006e;
        public static final int drive_backup_all_attendance_data = 0x7f13006f;
        public static final int enter_new_name = 0x7f130070;
        public static final int enter_overtime_in_hours = 0x7f130071;
        public static final int features = 0x7f13007a;
        public static final int feb_2022 = 0x7f13007b;
        public static final int firebase_database_url = 0x7f13007c;
        public static final int first_fragment_label = 0x7f13007d;
        public static final int fri = 0x7f13007e;
        public static final int gcm_defaultSenderId = 0x7f13007f;
        public static final int google_api_key = 0x7f130080;
        public static final int google_app_id = 0x7f130081;
        public static final int google_crash_reporting_api_key = 0x7f130082;
        public static final int google_storage_bucket = 0x7f130083;
        public static final int half_day = 0x7f130084;
        public static final int half_days_0 = 0x7f130085;
        public static final int hello_first_fragment = 0x7f130086;
        public static final int hello_second_fragment = 0x7f130087;
        public static final int holiday = 0x7f130089;
        public static final int holiday_0 = 0x7f13008a;
        public static final int important_note = 0x7f13008c;
        public static final int mon = 0x7f1300bc;
        public static final int month_sal = 0x7f1300bd;
        public static final int more = 0x7f1300be;
        public static final int next = 0x7f130109;
        public static final int note = 0x7f13010a;
        public static final int open = 0x7f13010b;
        public static final int overall_attendance = 0x7f13010c;
        public static final int overall_sal = 0x7f13010d;
        public static final int overtime = 0x7f13010e;
        public static final int overtime_0_hrs = 0x7f13010f;
        public static final int percent_0 = 0x7f130115;
        public static final int percentage_0 = 0x7f130116;
        public static final int present = 0x7f130117;
        public static final int present_0 = 0x7f130118;
        public static final int previous = 0x7f130119;
        public static final int privacy_policy = 0x7f13011a;
        public static final int project_id = 0x7f13011b;
        public static final int purchase_only_once_get = 0x7f13011c;
        public static final int rename = 0x7f13011d;
        public static final int rename_subject = 0x7f13011e;
        public static final int report_first_sign_in_note = 0x7f13011f;
        public static final int reset = 0x7f130120;
        public static final int reset_all_subjects = 0x7f130121;
        public static final int restore = 0x7f130122;
        public static final int restore_all_attendance_date = 0x7f130123;
        public static final int sat = 0x7f130124;
        public static final int science_work_place_name_etc = 0x7f130125;
        public static final int search_attendance = 0x7f130126;
        public static final int second_fragment_label = 0x7f13012b;
        public static final int self_attendance = 0x7f13012c;
        public static final int send_feedback = 0x7f13012d;
        public static final int set_all_absent_today = 0x7f13012e;
        public static final int set_all_present_today = 0x7f13012f;
        public static final int sick_bunk_etc = 0x7f130130;
        public static final int sign_in_with_google = 0x7f130133;
        public static final int sign_out_from_app = 0x7f130134;
        public static final int subject_prompt = 0x7f130136;
        public static final int sun = 0x7f130137;
        public static final int test1 = 0x7f130138;
        public static final int test2 = 0x7f130139;
        public static final int this_month_attendance = 0x7f13013a;
        public static final int thu = 0x7f13013b;
        public static final int tips = 0x7f13013c;
        public static final int title_activity_custom_calenda = 0x7f13013d;
        public static final int todo = 0x7f13013e;
        public static final int total_attendance = 0x7f13013f;
        public static final int tue = 0x7f130140;
        public static final int user_manual = 0x7f130141;
        public static final int wed = 0x7f130142;
    }

    public static final class style {
        private style() {
        }

        public static final int AlertDialogTheme = 0x7f140002;
        public static final int NegativeButtonStyle = 0x7f140155;
        public static final int NeutralButtonStyle = 0x7f140156;
        public static final int PositiveButtonStyle = 0x7f140165;
        public static final int ThemeOverlay_AppTheme_TextInputEditTextOutlined = 0x7f140365;
        public static final int ThemeOverlay_AppTheme_TextInputEditTextOutlined1 = 0x7f140366;
        public static final int ThemeOverlay_AppTheme_TextInputEditTextOutlined2 = 0x7f140367;
        public static final int Theme_Attendance = 0x7f1402ad;
        public static final int Theme_Attendance_AppBarOverlay = 0x7f1402ae;
        public static final int Theme_Attendance_NoActionBar = 0x7f1402af;
        public static final int Theme_Attendance_PopupOverlay = 0x7f1402b0;
    }

    public static final class xml {
        private xml() {
        }

        public static final int attendance_widget_info = 0x7f160000;
        public static final int path = 0x7f160008;
    }
}
