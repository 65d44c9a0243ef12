package com.calderio.android;

    public final class R {
    
       public static final class color
       {
            public static final int black=2131296257;
            public static final int blue_text_color=2131296262;
            public static final int button_normal=2131296260;
            public static final int disabled_text_color=2131296263;
            public static final int grey_background=2131296259;
            public static final int grey_text_color=2131296261;
            public static final int red=2131296258;
            public static final int text_color_grey=2131296264;
            public static final int white=2131296256;
        }
    	
        public static final class dimen {
            public static final int about_title_label_side_margin = 2131099668;
            public static final int about_title_label_top_margin = 2131099667;
            public static final int extra_large_text_size = 2131099664;
            public static final int footer_height = 2131099656;
            public static final int footer_text_size = 2131099658;
            public static final int header_height = 2131099655;
            public static final int header_text_size = 2131099657;
            public static final int large_text_size = 2131099663;
            public static final int max_margin_size = 2131099665;
            public static final int min_divider_height = 2131099661;
            public static final int min_margin_cutoff = 2131099660;
            public static final int rowitem_text_size = 2131099659;
            public static final int small_text_height = 2131099662;
            public static final int splashscreen_margin_size = 2131099666;
        }

    	
        public static final class drawable
        {
            public static final int about_page_divline = 2130837504;
            public static final int appicon = 2130837518;
            public static final int back_btn = 2130837526;
            public static final int bg_style_tiled = 2130837535;
            public static final int bg_tiled = 2130837536;
            public static final int btn_selector = 2130837548;
            public static final int custom_table_row = 2130837567;
            public static final int div_line = 2130837575;
            public static final int calderio2 = 2130837578;
            public static final int ic_action_search = 2130837607;
            public static final int ic_launcher = 2130837608;
            public static final int main_bg = 2130837623;
            public static final int presented_logo_landscape = 2130837635;
            public static final int progress_drawable = 2130837636;
            public static final int selection = 2130837654;
            public static final int selection_focus_btn = 2130837655;
            public static final int spinner = 2130837665;
            public static final int top_header_bg = 2130837689;
            public static final int wait4 = 2130837693;
        }
         
        public static final class id
     {
            public static final int about_screen_contact_label = 2131034211;
            public static final int about_us_desc_webview = 2131034210;
            public static final int about_us_textview = 2131034208;
            public static final int divider_bottom = 2131034212;
            public static final int calderio_about_back_btn = 2131034214;
            public static final int calderio_about_header_view = 2131034207;
            public static final int header_text = 2131034213;
            public static final int menu_settings = 2131034363;
            public static final int view1 = 2131034209;
        }
        
       
        public static final class integer {
            public static final int config_key_max_length = 2131361792;
        }
        
        
        public static final class layout {
            public static final int calderio_about_us = 2130903053;
           public static final int calderio_headerlayout = 2130903054;
            public static final int calderio_xsplash_screen = 2130903055;
           
       }
        
        public static final class menu
     {
            public static final int activity_calderio_splash_screen = 2131427328;
           }
        
       
        public static final class string {
            public static final int about_us_content = 2131165215;
            public static final int about_us_desc_para_two = 2131165214;
            public static final int about_us_label = 2131165212;
            public static final int alert_connection_failed = 2131165219;
            public static final int alert_connection_timeout = 2131165220;
            public static final int alert_calderio_title = 2131165216;
            public static final int alert_invalid_gatewayip_msg = 2131165224;
            public static final int alert_invalid_input_title = 2131165217;
            public static final int alert_invalid_key_mesg = 2131165226;
            public static final int alert_invalid_password_msg = 2131165223;
            public static final int alert_invalid_ssid_mesg = 2131165225;
            public static final int alert_no_network_title = 2131165222;
            public static final int alert_no_wifi_mesg = 2131165227;
            public static final int alert_successfully_connected = 2131165218;
            public static final int alert_successfully_failed = 2131165221;
            public static final int app_name = 2131165190;
            public static final int back_label = 2131165211;
            public static final int config_default_device_name = 2131165229;
            public static final int config_default_gateway_val = 2131165228;
            public static final int config_title = 2131165201;
            public static final int contact_label = 2131165213;
            public static final int devicename_label = 2131165207;
            public static final int calderio_string_ok = 2131165230;
            public static final int calderio_version_text = 2131165200;
            public static final int footer_title = 2131165202;
          public static final int gatewayip = 2131165205;
            public static final int hello_world = 2131165192;
            public static final int key_label = 2131165206;
            public static final int menu_settings = 2131165198;
            public static final int password_hint = 2131165203;
            public static final int ssid_label = 2131165204;
            public static final int start_label_1 = 2131165208;
            public static final int start_label_2 = 2131165209;
            public static final int stop_label = 2131165210;
            public static final int title_activity_calderio_xsplash_screen = 2131165199;
            public static final int user_info = 2131165231;
        }
        
        
        public static final class style {
            public static final int AppTheme = 2131230721;
       }
}
