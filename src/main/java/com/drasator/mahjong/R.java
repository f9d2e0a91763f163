package com.drasator.mahjong;

/** Resource id. */
public final class R {
    private R() {}

    public static final class color {
        public static int purple_200 = 2131035078;
        public static int purple_500 = 2131035079;
        public static int purple_700 = 2131035080;
        public static int teal_200   = 2131035094;
        public static int teal_700   = 2131035095;
        public static int black      = 2131034145;
        public static int white      = 2131035099;
        public static int red        = 2131035081;
        public static int gold       = 2131034221;
        public static int gold_dark  = 2131034222;
        public static int ivory      = 2131034226;
        public static int felt       = 2131034216;
        public static int felt_dark  = 2131034217;
        public static int felt_light = 2131034218;
        public static int card       = 2131034156;
        public static int text       = 2131035096;
        public static int muted      = 2131035067;
        public static int green_btn  = 2131034223;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background  = 2131165357;
        public static int ic_launcher_foreground  = 2131165358;
        public static int ic_launcher_monochrome  = 2131165359;
        public static int bg_felt    = 2131165307;
        public static int bg_tile    = 2131165309;
        public static int bg_card    = 2131165306;
        public static int bg_row     = 2131165308;
        public static int bg_wallet  = 2131165310;

        private drawable() {}
    }

    public static final class id {
        public static int rootView = 2131231174;
        public static int tilEmail = 2131231286;
        public static int etEmail = 2131230935;
        public static int tilDisplay = 2131231285;
        public static int etDisplay = 2131230934;
        public static int groupCode = 2131230973;
        public static int tvCode = 2131231312;
        public static int etCode = 2131230932;
        public static int tvConsent = 2131231313;
        public static int tvSub = 2131231344;
        public static int tvError = 2131231316;
        public static int btnAction = 2131230827;
        public static int btnAd = 2131230828;
        public static int progress = 2131231154;
        public static int groupEmail = 2131230974;
        public static int tvTerms = 2131231346;
        public static int etPassword = 2131230941;
        public static int ivCaptcha = 2131231006;
        public static int tvFTitle = 2131231323;
        public static int etFCode = 2131230937;
        public static int ivFCaptcha = 2131231007;
        public static int tilPassword2 = 2131231287;
        public static int etPassword2 = 2131230942;
        public static int tvFInfo = 2131231321;
        public static int tvFError = 2131231320;
        public static int fProgress = 2131230950;
        public static int tvFBack = 2131231317;
        public static int btnBack = 2131230829;
        public static int tvLevel = 2131231328;
        public static int pbLevel = 2131231147;
        public static int tvBadge = 2131231308;
        public static int tvVip = 2131231350;
        public static int tvTitle = 2131231348;
        public static int tvHello = 2131231327;
        public static int tvSound = 2131231342;
        public static int listMine = 2131231020;
        public static int listPublic = 2131231024;
        public static int tvNoPublic = 2131231335;
        public static int btnQuick = 2131230837;
        public static int btnCreate = 2131230830;
        public static int btnJoin = 2131230834;
        public static int btnShop = 2131230840;
        public static int btnMenu = 2131230836;
        public static int btnHistory = 2131230833;
        public static int btnSound = 2131230841;
        public static int tvBalance = 2131231309;
        public static int listProducts = 2131231023;
        public static int btnSave = 2131230839;
        public static int tvFeatures = 2131231324;
        public static int tvHeaderTitle = 2131231326;
        public static int tvPrestige = 2131231338;
        public static int tvLinkTerms = 2131231330;
        public static int tvLinkPrivacy = 2131231329;
        public static int tvStats = 2131231343;
        public static int tvWallet = 2131231352;
        public static int listMissions = 2131231021;
        public static int list = 2131231019;
        public static int cardMine = 2131230848;
        public static int cardWallet = 2131230849;
        public static int tvTickets = 2131231347;
        public static int btnLeaderboard = 2131230835;
        public static int swipe = 2131231252;
        public static int tvSummary = 2131231345;
        public static int tvMain = 2131231331;
        public static int swMaster = 2131231248;
        public static int etRoomName = 2131230944;
        public static int spPreset = 2131231219;
        public static int spBotLevel = 2131231217;
        public static int swPrivate = 2131231250;
        public static int rgType = 2131231169;
        public static int rbPemula = 2131231163;
        public static int rbNormal = 2131231162;
        public static int rbMahir = 2131231161;
        public static int rgLevel = 2131231168;
        public static int tvToggle = 2131231349;
        public static int tvPresetHint = 2131231337;
        public static int tvMissionHint = 2131231332;
        public static int spRounds = 2131231220;
        public static int spMinFan = 2131231218;
        public static int swHints = 2131231247;
        public static int spTheme = 2131231221;
        public static int spTurn = 2131231222;
        public static int tvScore = 2131231340;
        public static int btnSubmit = 2131230842;
        public static int tvRank = 2131231339;
        public static int tvName = 2131231334;
        public static int tvDemo = 2131231314;
        public static int pb = 2131231146;
        public static int tvVipFeatures = 2131231351;
        public static int btnReset = 2131230838;
        public static int etCaptcha = 2131230931;
        public static int tvCaptchaQ = 2131231311;
        public static int tvCaptchaNew = 2131231310;
        public static int tvForgot = 2131231325;
        public static int btnFReset = 2131230831;
        public static int btnFSend = 2131230832;
        public static int tvFResend = 2131231322;
        public static int tvFCaptchaNew = 2131231318;
        public static int tvFCaptchaQ = 2131231319;
        public static int etFCaptcha = 2131230936;
        public static int etFEmail = 2131230938;
        public static int etFPass = 2131230939;
        public static int etFPass2 = 2131230940;

        public static int btnTestPing     = 2131230843;
        public static int etServerUrl     = 2131230945;
        public static int etConnectTimeout = 2131230933;
        public static int etReadTimeout   = 2131230943;
        public static int progressPing    = 2131231155;
        public static int tvPingResult    = 2131231336;
        public static int tvEnvBadge      = 2131231315;

        public static int listVip         = 2131231025;

        public static int etUsername      = 2131230946;
        public static int sbMusic         = 2131231180;
        public static int sbSfx           = 2131231181;
        public static int swMusic         = 2131231249;
        public static int swSfx           = 2131231251;
        public static int tvMusicVol      = 2131231333;
        public static int tvSfxVol        = 2131231341;
        public static int groupMusic      = 2131230975;
        public static int groupSfx        = 2131230976;

        private id() {}
    }

    public static final class layout {
        public static int activity_login       = 2131427358;
        public static int activity_forgot      = 2131427356;
        public static int activity_lobby       = 2131427357;
        public static int activity_shop        = 2131427360;
        public static int activity_stats       = 2131427361;
        public static int activity_server_config = 2131427359;
        public static int dialog_create        = 2131427378;
        public static int dialog_practice      = 2131427379;
        public static int dialog_sound         = 2131427380;
        public static int item_room            = 2131427383;
        public static int item_shop            = 2131427384;
        public static int item_stat            = 2131427385;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131558400;
        public static int ic_launcher_fg    = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class raw {
        public static int bgm = 2131689472;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int tagline  = 2131755218;

        private string() {}
    }

    public static final class style {
        public static int HeroTile                 = 2131820846;
        public static int Theme_Mahjong            = 2131821236;
        public static int Theme_Mahjong_Fullscreen = 2131821237;
        public static int Mj_Button                = 2131820872;
        public static int Mj_Button_Gold           = 2131820874;
        public static int Mj_Button_Ghost          = 2131820873;
        public static int Mj_Card                  = 2131820875;
        public static int Mj_Input                 = 2131820876;
        public static int Mj_Title                 = 2131820877;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131951618;
        public static int backup_rules          = 2131951616;
        public static int network_security_config = 2131951624;

        private xml() {}
    }
}
