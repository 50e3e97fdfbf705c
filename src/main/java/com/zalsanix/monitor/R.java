package com.zalsanix.monitor;

public final class R {

    private R() {
    }

    public static final class id {

        public static int autoPanel = 2131361882;

        public static int btnAutoFind = 2131361894;

        public static int btnBackfillJson = 2131361895;

        public static int btnChallenge = 2131361896;

        public static int btnCheckUpdate = 2131361897;

        public static int btnClearCache = 2131361898;

        public static int btnClearViews = 2131361899;

        public static int btnConnect = 2131361900;

        public static int btnExit = 2131361901;

        public static int btnFollow = 2131361902;

        public static int btnLoad = 2131361903;

        public static int btnLocate = 2131361904;

        public static int btnLog = 2131361905;

        public static int btnModeAuto = 2131361906;

        public static int btnModeManual = 2131361907;

        public static int btnMonitor = 2131361908;

        public static int btnRecorder = 2131361909;

        public static int btnResume = 2131361910;

        public static int btnRpCast = 2131361911;

        public static int btnRpExit = 2131361912;

        public static int btnRpPlayPause = 2131361913;

        public static int btnRpSave = 2131361914;

        public static int btnRpShare = 2131361915;

        public static int btnRpShot = 2131361916;

        public static int btnRpUpload = 2131361917;

        public static int btnSearchVenue = 2131361918;

        public static int btnSpd025 = 2131361919;

        public static int btnSpd05 = 2131361920;

        public static int btnSpd075 = 2131361921;

        public static int btnSpd1 = 2131361922;

        public static int btnStart = 2131361923;

        public static int btnStop = 2131361924;

        public static int btnVenueSearch = 2131361925;

        public static int camSwitchBar = 2131361929;

        public static int controlScroll = 2131361960;

        public static int etMatch = 2131362012;

        public static int etTablet = 2131362013;

        public static int etVenueQ = 2131362014;

        public static int playerView = 2131362247;

        public static int previewView = 2131362252;

        public static int recDot = 2131362257;

        public static int recOverlay = 2131362258;

        public static int replayBar = 2131362260;

        public static int scoreboard = 2131362273;

        public static int seekBar = 2131362290;

        public static int selBorder = 2131362291;

        public static int spinnerCam = 2131362313;

        public static int spinnerCourt = 2131362314;

        public static int spinnerVenue = 2131362315;

        public static int tvCam = 2131362386;

        public static int tvCamHint = 2131362387;

        public static int tvFind = 2131362388;

        public static int tvFollow = 2131362389;

        public static int tvGen = 2131362390;

        public static int tvHoldBanner = 2131362391;

        public static int tvIp = 2131362392;

        public static int tvLink = 2131362393;

        public static int tvLogStatus = 2131362394;

        public static int tvPlayersA = 2131362395;

        public static int tvPlayersB = 2131362396;

        public static int tvRec = 2131362397;

        public static int tvRecTime = 2131362398;

        public static int tvRecv = 2131362399;

        public static int tvReplayCam = 2131362400;

        public static int tvScore = 2131362401;

        public static int tvScoreCompact = 2131362402;

        public static int tvScoreInfo = 2131362403;

        public static int tvSendStatus = 2131362404;

        public static int tvServer = 2131362405;

        public static int tvSignal = 2131362406;

        public static int tvStat = 2131362407;

        public static int tvStatus = 2131362408;

        public static int tvTeamA = 2131362409;

        public static int tvTeamB = 2131362410;

        public static int tvTerminals = 2131362411;

        public static int tvVersion = 2131362412;

        public static int videoContainer = 2131362420;

          private id() {
        }
    }

    public static final class layout {

        public static int activity_mode_select = 2131558428;

        public static int activity_monitor = 2131558429;

        public static int activity_recorder = 2131558430;

        public static int spinner_dropdown_item = 2131558528;

        public static int spinner_item = 2131558529;

        public static int tile_camera = 2131558531;

          private layout() {
        }
    }

    public static final class string {

        public static int app_name = 2131755036;

        public static int check_update = 2131755054;

        public static int mode_monitor = 2131755155;

        public static int mode_recorder = 2131755156;

          private string() {
        }
    }

    public static final class style {

        public static int Theme_ZalsanixMonitor = 2131821126;

          private style() {
        }
    }

    public static final class xml {

        public static int file_paths = 2131951616;

          private xml() {
        }
    }
}
