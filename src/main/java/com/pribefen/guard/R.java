package com.pribefen.guard;

public final class R {
    public static final class xml {
        public static final int accessibility_config = 2131165184;
        public static final int device_admin = 2131165185;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
        public static final int AppTheme_ActionBarOverlay = 2131099649;
        public static final int AppTheme_Base = 2131099650;
        public static final int AppTheme_NoBar = 2131099651;
    }

    public static final class string {
        public static final int acc_desc = 2131034112;
        public static final int app_name = 2131034113;
        public static final int apps_label = 2131034114;
        public static final int disguise_label = 2131034115;
        public static final int enroll_label = 2131034116;
        public static final int main_label = 2131034117;
        public static final int mode_child = 2131034118;
        public static final int mode_free = 2131034119;
        public static final int mode_unknown = 2131034120;
        public static final int notif_channel = 2131034121;
        public static final int notif_channel_desc = 2131034122;
        public static final int notif_text_idle = 2131034123;
        public static final int notif_title = 2131034124;
        public static final int settings_label = 2131034125;
    }

    public static final class layout {
        public static final int activity_apps = 2130968576;
        public static final int activity_enroll = 2130968577;
        public static final int activity_main = 2130968578;
        public static final int activity_report = 2130968579;
        public static final int activity_settings = 2130968580;
    }

    public static final class id {
        public static final int boxAbout = 2130903040;
        public static final int boxRecognize = 2130903041;
        public static final int boxTime = 2130903042;
        public static final int btnApps = 2130903043;
        public static final int btnBatchEnt = 2130903044;
        public static final int btnBatchGame = 2130903045;
        public static final int btnCheck = 2130903046;
        public static final int btnChild = 2130903047;
        public static final int btnClearSamples = 2130903048;
        public static final int btnEnroll = 2130903049;
        public static final int btnInstallReq = 2130903050;
        public static final int btnNext = 2130903051;
        public static final int btnParent = 2130903052;
        public static final int btnPickPhoto = 2130903053;
        public static final int btnPinOk = 2130903054;
        public static final int btnProfile = 2130903055;
        public static final int btnReport = 2130903056;
        public static final int btnSave = 2130903057;
        public static final int btnSet = 2130903058;
        public static final int btnStart = 2130903059;
        public static final int btnToggle = 2130903060;
        public static final int cardDash = 2130903061;
        public static final int cardSetup = 2130903062;
        public static final int chartBox = 2130903063;
        public static final int chipBack = 2130903064;
        public static final int chipFront = 2130903065;
        public static final int chipRot = 2130903066;
        public static final int content = 2130903067;
        public static final int dotMode = 2130903068;
        public static final int etName = 2130903069;
        public static final int etPin = 2130903070;
        public static final int etSearch = 2130903071;
        public static final int ivPreview = 2130903072;
        public static final int lvApps = 2130903073;
        public static final int pinGate = 2130903074;
        public static final int profileBox = 2130903075;
        public static final int rbDetectFace = 2130903076;
        public static final int rbDetectSchedule = 2130903077;
        public static final int rbIconDisguise = 2130903078;
        public static final int rbIconHide = 2130903079;
        public static final int rbIconNormal = 2130903080;
        public static final int rbStyleOvert = 2130903081;
        public static final int rbStyleStealth = 2130903082;
        public static final int rbUnknownList = 2130903083;
        public static final int rbUnknownStrict = 2130903084;
        public static final int rgDetect = 2130903085;
        public static final int rgIcon = 2130903086;
        public static final int rgStyle = 2130903087;
        public static final int rgUnknown = 2130903088;
        public static final int sampleStrip = 2130903089;
        public static final int stepBox = 2130903090;
        public static final int tvEntry = 2130903091;
        public static final int tvHeaderState = 2130903092;
        public static final int tvHint = 2130903093;
        public static final int tvLog = 2130903094;
        public static final int tvModeBig = 2130903095;
        public static final int tvProgress = 2130903096;
        public static final int tvSampleTitle = 2130903097;
        public static final int tvState = 2130903098;
        public static final int tvStats = 2130903099;
        public static final int tvTitle = 2130903100;
        public static final int tvTop = 2130903101;
    }

    public static final class drawable {
        public static final int bg_badge_done = 2130837504;
        public static final int bg_badge_todo = 2130837505;
        public static final int bg_btn_ghost = 2130837506;
        public static final int bg_btn_primary = 2130837507;
        public static final int bg_card = 2130837508;
        public static final int bg_dot = 2130837509;
        public static final int bg_header = 2130837510;
        public static final int bg_pill = 2130837511;
        public static final int bg_step_row = 2130837512;
        public static final int chip_off = 2130837513;
        public static final int chip_on = 2130837514;
        public static final int ic_launcher_disguise = 2130837515;
        public static final int ic_launcher_main = 2130837516;
    }

    public static final class color {
        public static final int accent_green = 2130771968;
        public static final int accent_orange = 2130771969;
        public static final int accent_red = 2130771970;
        public static final int badge_todo = 2130771971;
        public static final int bg_app = 2130771972;
        public static final int primary = 2130771973;
        public static final int primary_dark = 2130771974;
        public static final int primary_tint = 2130771975;
        public static final int text_main = 2130771976;
        public static final int text_sub = 2130771977;
    }
}
