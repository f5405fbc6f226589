package com.mivevo.me;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int bundled_libs = 2130903040;
        public static int com_google_android_gms_fonts_certs = 2130903041;
        public static int com_google_android_gms_fonts_certs_dev = 2130903042;
        public static int com_google_android_gms_fonts_certs_prod = 2130903043;
        public static int load_local_libs = 2130903044;
        public static int photo_editor_emoji = 2130903045;
        public static int preloaded_fonts = 2130903046;
        public static int qt_libs = 2130903047;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;
        public static int blue_color_picker = 2131099682;
        public static int brown_color_picker = 2131099689;
        public static int colorAccent = 2131099698;
        public static int colorPrimary = 2131099699;
        public static int colorPrimaryDark = 2131099700;
        public static int green_color_picker = 2131099761;
        public static int orange_color_picker = 2131100591;
        public static int red_color_picker = 2131100600;
        public static int red_orange_color_picker = 2131100601;
        public static int semi_black_transparent = 2131100608;
        public static int sky_blue_color_picker = 2131100609;
        public static int surfaceBg = 2131100610;
        public static int surfaceBgLight = 2131100611;
        public static int surfaceDivider = 2131100612;
        public static int surfaceLower = 2131100613;
        public static int textError = 2131100620;
        public static int textPrimary = 2131100621;
        public static int textSuccess = 2131100622;
        public static int tool_bg = 2131100623;
        public static int violet_color_picker = 2131100626;
        public static int white = 2131100627;
        public static int yellow_color_picker = 2131100628;
        public static int yellow_green_color_picker = 2131100629;
    }

    public static final class dimen {
        private dimen() {}

        public static int editor_size = 2131165330;
        public static int fab_margin = 2131165331;
        public static int large_margin = 2131165345;
        public static int normal_margin = 2131166195;
        public static int top_tool_icon_width = 2131166219;
    }

    public static final class drawable {
        private drawable() {}

        public static int android_robot = 2131230839;
        public static int blank_image = 2131230842;
        public static int call = 2131230851;
        public static int card = 2131230852;
        public static int chattti_background = 2131230853;
        public static int decline = 2131230873;
        public static int dialog_background = 2131230879;
        public static int ic_brush = 2131230883;
        public static int ic_camera = 2131230890;
        public static int ic_close = 2131230893;
        public static int ic_eraser = 2131230894;
        public static int ic_fingerprint_error = 2131230897;
        public static int ic_fingerprint_success = 2131230898;
        public static int ic_fp_40px = 2131230899;
        public static int ic_gallery = 2131230900;
        public static int ic_i2p_notification = 2131230901;
        public static int ic_insert_emoticon = 2131230902;
        public static int ic_launcher_background = 2131230904;
        public static int ic_oval = 2131230913;
        public static int ic_photo_filter = 2131230914;
        public static int ic_quick_reply = 2131230915;
        public static int ic_rectangle = 2131230916;
        public static int ic_redo = 2131230917;
        public static int ic_save = 2131230919;
        public static int ic_share = 2131230921;
        public static int ic_sticker = 2131230922;
        public static int ic_text = 2131230923;
        public static int ic_undo = 2131230924;
        public static int icon = 2131230925;
        public static int icon_2_background = 2131230926;
        public static int icon_background = 2131230927;
        public static int icon_rect = 2131230928;
        public static int list_divider = 2131230929;
        public static int notification_insight = 2131230998;
        public static int notification_white = 2131231003;
        public static int quick_reply = 2131231005;
        public static int round_button_green = 2131231006;
        public static int round_button_quick_reply = 2131231007;
        public static int round_button_red = 2131231008;
        public static int round_button_stroke = 2131231009;
        public static int rounded_border_text_view = 2131231010;
        public static int speaker = 2131231012;
        public static int speaker_disabled = 2131231013;
        public static int tile = 2131231015;
    }

    public static final class font {
        private font() {}

        public static int roboto_medium = 2131296256;
    }

    public static final class id {
        private id() {}

        public static int acceptButton = 2131361808;
        public static int acceptDeclineLayout = 2131361809;
        public static int acceptDeclineSpace = 2131361810;
        public static int add_text_color_picker_recycler_view = 2131361867;
        public static int add_text_done_tv = 2131361868;
        public static int add_text_edit_text = 2131361869;
        public static int arrowRadioButton = 2131361883;
        public static int backup_container = 2131361894;
        public static int brushRadioButton = 2131361907;
        public static int buttonPanel = 2131361908;
        public static int callControlLayout = 2131361910;
        public static int cancel_button = 2131361912;
        public static int color_picker_view = 2131361932;
        public static int declineButton = 2131361953;
        public static int declineButtonLeftSpace = 2131361954;
        public static int description = 2131361959;
        public static int fingerprint_container = 2131362006;
        public static int fingerprint_description = 2131362007;
        public static int fingerprint_icon = 2131362008;
        public static int fingerprint_status = 2131362009;
        public static int goToAppButton = 2131362026;
        public static int guideline = 2131362033;
        public static int imgClose = 2131362050;
        public static int imgFilterView = 2131362051;
        public static int imgRedo = 2131362054;
        public static int imgSave = 2131362055;
        public static int imgSticker = 2131362056;
        public static int imgToolIcon = 2131362057;
        public static int imgUndo = 2131362058;
        public static int lineRadioButton = 2131362077;
        public static int lineView = 2131362078;
        public static int new_fingerprint_enrolled_description = 2131362154;
        public static int ovalRadioButton = 2131362185;
        public static int password = 2131362193;
        public static int password_description = 2131362194;
        public static int photoEditorView = 2131362200;
        public static int quickReplyButton = 2131362207;
        public static int quickReplyButtonSpace = 2131362208;
        public static int rectRadioButton = 2131362211;
        public static int rootView = 2131362220;
        public static int rvColors = 2131362223;
        public static int rvConstraintTools = 2131362224;
        public static int rvEmoji = 2131362225;
        public static int rvFilterView = 2131362226;
        public static int sbOpacity = 2131362230;
        public static int sbRotate = 2131362231;
        public static int sbSize = 2131362232;
        public static int second_dialog_button = 2131362250;
        public static int shapeColors = 2131362254;
        public static int shapeOpacity = 2131362255;
        public static int shapeRadioGroup = 2131362256;
        public static int shapeSize = 2131362257;
        public static int shapeType = 2131362258;
        public static int spacer = 2131362274;
        public static int speakerButton = 2131362275;
        public static int textView = 2131362322;
        public static int textViewCallerName = 2131362323;
        public static int textViewIncomingCall = 2131362324;
        public static int txtBrushSize = 2131362355;
        public static int txtClose = 2131362356;
        public static int txtCurrentTool = 2131362357;
        public static int txtDone = 2131362358;
        public static int txtEmoji = 2131362359;
        public static int txtOpacity = 2131362360;
        public static int txtRotation = 2131362361;
        public static int txtShapeSize = 2131362362;
        public static int txtTool = 2131362363;
        public static int use_fingerprint_in_future_check = 2131362369;
    }

    public static final class layout {
        private layout() {}

        public static int activity_edit_image = 2131558428;
        public static int add_text_dialog = 2131558430;
        public static int call_activity = 2131558431;
        public static int color_picker_item_list = 2131558432;
        public static int dialog_text_item = 2131558449;
        public static int fingerprint_dialog_backup = 2131558450;
        public static int fingerprint_dialog_container = 2131558451;
        public static int fingerprint_dialog_content = 2131558452;
        public static int fragment_bottom_custom_effect_dialog = 2131558453;
        public static int fragment_bottom_properties_dialog = 2131558454;
        public static int fragment_bottom_shapes_dialog = 2131558455;
        public static int fragment_bottom_sticker_emoji_dialog = 2131558456;
        public static int photo_edit_dialog = 2131558519;
        public static int row_editing_tools = 2131558520;
        public static int row_emoji = 2131558521;
        public static int row_filter_view = 2131558522;
        public static int row_sticker = 2131558523;
        public static int splash = 2131558527;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int chattti = 2131689472;
        public static int chattti_foreground = 2131689473;
        public static int chattti_round = 2131689474;
        public static int icon = 2131689475;
        public static int icon_2 = 2131689476;
        public static int icon_2_foreground = 2131689477;
        public static int icon_2_round = 2131689478;
        public static int icon_foreground = 2131689479;
        public static int icon_insight = 2131689480;
        public static int icon_round = 2131689481;
        public static int icon_skytale = 2131689482;
    }

    public static final class raw {
        private raw() {}

        public static int incoming_message_sound = 2131820545;
        public static int silence = 2131820546;
    }

    public static final class string {
        private string() {}

        public static int acceptCall = 2131886107;
        public static int agc_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 2131886108;
        public static int agc_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131886109;
        public static int agc_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131886110;
        public static int agc_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131886111;
        public static int agc_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131886112;
        public static int agc_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131886113;
        public static int agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA = 2131886114;
        public static int agc_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131886115;
        public static int agc_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 2131886116;
        public static int agc_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 2131886117;
        public static int agc_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131886118;
        public static int agc_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131886119;
        public static int agc_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 2131886120;
        public static int agc_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131886121;
        public static int agc_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131886122;
        public static int agc_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131886123;
        public static int agc_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131886124;
        public static int agc_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131886125;
        public static int agc_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131886126;
        public static int agc_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131886127;
        public static int agc_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131886128;
        public static int agc_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131886129;
        public static int agc_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131886130;
        public static int agc_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131886131;
        public static int agc_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131886132;
        public static int agc_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131886133;
        public static int agc_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131886134;
        public static int agc_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131886135;
        public static int agc_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131886136;
        public static int agc_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131886137;
        public static int agc_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131886138;
        public static int agc_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131886139;
        public static int agc_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131886140;
        public static int agc_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131886141;
        public static int agc_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131886142;
        public static int agc_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131886143;
        public static int agc_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 2131886144;
        public static int agc_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131886145;
        public static int agc_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 2131886146;
        public static int agc_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131886147;
        public static int agc_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131886148;
        public static int agc_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 2131886149;
        public static int agc_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131886150;
        public static int agc_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131886151;
        public static int agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC = 2131886152;
        public static int agc_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 2131886153;
        public static int agc_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131886154;
        public static int agc_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131886155;
        public static int agc_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131886156;
        public static int agc_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131886157;
        public static int agc_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131886158;
        public static int agc_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131886159;
        public static int agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F = 2131886160;
        public static int agc_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131886161;
        public static int agc_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131886162;
        public static int agc_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 2131886163;
        public static int agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767 = 2131886164;
        public static int agc_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131886165;
        public static int agc_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 2131886166;
        public static int agc_plugin_02CAC09AC82718922B7A47188A3EF7CB928CA8D0EBE456FE3A763223DC25E33E = 2131886167;
        public static int agc_plugin_039385256A8E064A3FBA0E5DC382B8F03961789D7A12A9D0BB248FFEDD6D1470 = 2131886168;
        public static int agc_plugin_0692DAD5D21427E7CCE627E8DC1ED71FDB307EBDC4DFB3A554BC60FCCE38E034 = 2131886169;
        public static int agc_plugin_0DC3A56C1AC03D404A409264B0AED075A38F9EB082F5057704EA33D4B5B9B9C9 = 2131886170;
        public static int agc_plugin_109B7B0344C0EDE50A1F3332C0015C78281E801719F522B4F20FDF815A5BCC3F = 2131886171;
        public static int agc_plugin_1DAF2070F644F3B6CEA88178D5DA98CE4A7A380B545F415B1A228519B1E134C8 = 2131886172;
        public static int agc_plugin_20C39C427C0DC45EDDE623F1961B39EF8692D82E13D5C53E83B87FE9C2545BE3 = 2131886173;
        public static int agc_plugin_2CF9BE2236D08368B0649449A8546AA52B2038D467F630312C146F9EA821AC2E = 2131886174;
        public static int agc_plugin_346F273384FE025F17324187A93E7E3BFB08DD081290E00F942EE066625A31DD = 2131886175;
        public static int agc_plugin_35623988AD86DCDA34F1257D6E93F34177702C6302115D897E60D38E0816CD35 = 2131886176;
        public static int agc_plugin_3C5E7223FA10AEB1FFA081C86F85F3C23A0526877FBC6A3A77C4D36A7BA9AAB3 = 2131886177;
        public static int agc_plugin_3D7A0A63AA0374539D58FF4B3034CF00D2353E3A780A0F85C35566E329358934 = 2131886178;
        public static int agc_plugin_3FC6CD8093B4922272D7E36E11F6576A13C3767B8DFE7E7C806E0B096B233E18 = 2131886179;
        public static int agc_plugin_42CFA4FE0F87541B3B3F9793F5D829BE381703BB99853CCC25D018996F251536 = 2131886180;
        public static int agc_plugin_432BA784B7D2E3A6C73AB69659D3300DC6258E318543A10B50EA4B770C67DAB3 = 2131886181;
        public static int agc_plugin_4A1001369614B0D938752C6AB4967DE352A3ADD13CAE741A7DF78EE728F74136 = 2131886182;
        public static int agc_plugin_4D79CE1E9E81D44FFC3CBFEC80D073F18409AAC96E2DAFB11951005E99B02EDB = 2131886183;
        public static int agc_plugin_4E59F3D37D339A997CACA4A0C457DAA94A1F044555D950F1F9835B0B6F600D38 = 2131886184;
        public static int agc_plugin_52C6C717F2BEA9936D7DEDC27E412B9E7AC9A6642A6D0AEE353B2B14737100F5 = 2131886185;
        public static int agc_plugin_55A14C88686718883C90D427958F540EC05210E430ED915D772D8F34C350D08B = 2131886186;
        public static int agc_plugin_56BB9FCDF7DAFDC12F18BE8BF765769B14E090D615353A1FF24238CC17EF2F2F = 2131886187;
        public static int agc_plugin_5B1EF301F6E8D26793B9699E972C1FE3B4563543360C2A380F9C42CED9967B7B = 2131886188;
        public static int agc_plugin_5B5AF298A58B98DB86A04DB0E3B1924F7EAC7A14CA781F042E5F999BD413CC9E = 2131886189;
        public static int agc_plugin_63F3255D837430EC4C799B2B5A8091A554A101C6FAC114907463E723AF33B544 = 2131886190;
        public static int agc_plugin_66412D70318648FA3BDD00A3CB2E73EE439F788EBA8010232B3B145A1ADE18F4 = 2131886191;
        public static int agc_plugin_69589FA8E5257AA8E3C477503B5586F4B4981C77F69B612318E3FC7AF1B00890 = 2131886192;
        public static int agc_plugin_6D239E4C2FF1354F6DBB62ED715B0B2A4058A2C1B368EB9F5FAF8B457ED28FA6 = 2131886193;
        public static int agc_plugin_6DC2F1E7B3508CE97B8A34B184EAD19FADAAC83160422DE0BA2F78B0438C6A98 = 2131886194;
        public static int agc_plugin_7946AE46AB6C7F8CBDCAF61B99109C7C5309E95125FEA7458FBF603EC34F79F0 = 2131886195;
        public static int agc_plugin_7AE336DAB422A03E8E8A5A88C60ACA96939FAAC47AFC07F2870F0CAD9FB9C952 = 2131886196;
        public static int agc_plugin_82EF8D63B2BE36159522C21C4D086D73D713FEEEE73A9F1FAF569DFCE12A4EAD = 2131886197;
        public static int agc_plugin_836CE23119A6E21FA622B66B25341D1D32735FAA2839B33D60C4D59B7AD62151 = 2131886198;
        public static int agc_plugin_840FE2348B9312C51373EFB2E2F030D10C43688DDE98467C8DD63AC7DC1855AB = 2131886199;
        public static int agc_plugin_864E57EAF6D5DB70BE861700AFF6C17A93A9D202732BCB4048B0CDBB6EBF578F = 2131886200;
        public static int agc_plugin_8CBEB54DD45F5D2D07C517A93D2C07AC37E088876F07FDDF2D74CEFF5500AE68 = 2131886201;
        public static int agc_plugin_8EC943399EB9730C69A7B8E4E46D24911E8F900AC2F52A3DF251327694CD8EFA = 2131886202;
        public static int agc_plugin_921057513A7C8EA60A9AB168E9BE65F5A2A40F47A2725FF4CDDC8793353BD4D3 = 2131886203;
        public static int agc_plugin_943F28EFD067BBA193A2BABED8B2DCC2AB346B483A7A7FFE4EEF97B6A6E8E95B = 2131886204;
        public static int agc_plugin_9DC49C8F80976A4BBF66BAEB9E45411D48B9FF330496D999644E7835EBBC949C = 2131886205;
        public static int agc_plugin_A957AA80726AF0C438189B1E3703E5FF6FE072D7AEA1E90C98FC5AD863C11F19 = 2131886206;
        public static int agc_plugin_B1D468BFE76734080F76B2B7AFCD4E74561AE0CB6D3E48BC35857EFB95EA0BA0 = 2131886207;
        public static int agc_plugin_B27AF20A9C5C1AF5C9321B038A090D4201968080E00BC532C796B6B908962865 = 2131886208;
        public static int agc_plugin_B306EDA810E24A85B9E96B29457CBA22E7AB7624F9F2D241D325EAA1B74DAB4B = 2131886209;
        public static int agc_plugin_B67855847386884DB0CC7F366F0BDBE5590016B80BB3F5DD82FCAB6DA71B308E = 2131886210;
        public static int agc_plugin_BBDF9F0726A01601D4E4BF9E72773A433618FB3F7514B54A33FF474E7DAB506D = 2131886211;
        public static int agc_plugin_BC901C8B36CDC03EBB04723478E129DF780D638FD72D54B370EA8D3B66E0F004 = 2131886212;
        public static int agc_plugin_C3DED0D7C90067F30C634C6CDEFFC61344FA2694CC52ECE824A3F70C8CDFA666 = 2131886213;
        public static int agc_plugin_C4330BAE8FC09BD4A959CF04DAEE8EFE115C9EDA57BA69F3289EE86FD4D9202E = 2131886214;
        public static int agc_plugin_C5B898FED8EB426373F5B7236223347292A472BFE8B3AF180298BA6A87272CB5 = 2131886215;
        public static int agc_plugin_C614C7C98C4CAB19398311B2C2FE838A2E7F3C715B230710A5E58E3E578F45BB = 2131886216;
        public static int agc_plugin_C84FA3884427F8CBBA6C61F1A49F27195E388EEB48D06EBE4BF55B847BA24A19 = 2131886217;
        public static int agc_plugin_DA2F073E06F78938166F247273729DFE465BF7E46105C13CE7CC651047BF0CA4 = 2131886218;
        public static int agc_plugin_E0F2A5F770721323CD9E494601CD2DD641D0544D4AD53BF2F693C48164005168 = 2131886219;
        public static int agc_plugin_EB3381D0A0BF05A68A3A3BB3A0A5F32CA98503EC69D0CA217FC3A1403801B633 = 2131886220;
        public static int agc_plugin_EE001E9D3CDF6CA23C0A5C2EBFBC2CBC03C17F2BF79DC1B5241B449FE461874D = 2131886221;
        public static int agc_plugin_F8EBEB2E04C248348C1BA7F1864FC2965663846860E09D6B39E6EA5DE4E88862 = 2131886222;
        public static int agc_plugin_FD0DD1D94F57432D9B43A79F2E139F3DEFAF32FD2DEAB955F17285863E78F8A5 = 2131886223;
        public static int app_intent_name = 2131886225;
        public static int authorization = 2131886229;
        public static int bundle_local_qt_libs = 2131886235;
        public static int cancel = 2131886243;
        public static int confirmFingerprint = 2131886266;
        public static int declineCall = 2131886267;
        public static int default_web_client_id = 2131886268;
        public static int fatal_error_msg = 2131886275;
        public static int fingerprintNotRecognized = 2131886277;
        public static int fingerprintRecognized = 2131886278;
        public static int gcm_defaultSenderId = 2131886279;
        public static int google_api_key = 2131886280;
        public static int google_app_id = 2131886281;
        public static int google_crash_reporting_api_key = 2131886282;
        public static int google_storage_bucket = 2131886283;
        public static int incomingCall = 2131886293;
        public static int label_adjust = 2131886295;
        public static int label_arrow = 2131886296;
        public static int label_brush = 2131886297;
        public static int label_emoji = 2131886298;
        public static int label_eraser = 2131886299;
        public static int label_eraser_mode = 2131886300;
        public static int label_filter = 2131886301;
        public static int label_line = 2131886302;
        public static int label_oval = 2131886303;
        public static int label_rectangle = 2131886304;
        public static int label_shape = 2131886305;
        public static int label_sticker = 2131886306;
        public static int label_text = 2131886307;
        public static int ministro_needed_msg = 2131886356;
        public static int ministro_not_found_msg = 2131886357;
        public static int msg_save_image = 2131886358;
        public static int msg_save_image_to_share = 2131886359;
        public static int msg_share_image = 2131886360;
        public static int newFingerprintDetected = 2131886429;
        public static int ok = 2131886430;
        public static int password = 2131886431;
        public static int phonePasswordRequired = 2131886437;
        public static int project_id = 2131886438;
        public static int replyButtonLabel = 2131886441;
        public static int replyCallBackLater = 2131886442;
        public static int replyCanCallMeLater = 2131886443;
        public static int replyWriteMessage = 2131886444;
        public static int replyWriteToMe = 2131886445;
        public static int system_libs_prefix = 2131886453;
        public static int touchFingerprintSensor = 2131886454;
        public static int unsupported_android_version = 2131886455;
        public static int useFingerprintNext = 2131886456;
        public static int usePassword = 2131886457;
        public static int use_local_qt_libs = 2131886458;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131951627;
        public static int AppTheme_AppBarOverlay = 2131951628;
        public static int AppTheme_Dialog = 2131951629;
        public static int AppTheme_NoActionBar = 2131951630;
        public static int AppTheme_PopupOverlay = 2131951631;
        public static int ChatttiDarkTheme = 2131951915;
        public static int ChatttiLightTheme = 2131951916;
        public static int EditText = 2131951918;
    }

    public static final class xml {
        private xml() {}

        public static int provider_paths = 2132082692;
        public static int qtprovider_paths = 2132082693;
    }
}
