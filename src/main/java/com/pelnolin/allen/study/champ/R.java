package com.pelnolin.allen.study.champ;

public final class R {

    private R() {
    }

    public static final class color {

        public static int ic_launcher_background = 2131034247;

        public static int splash_background = 2131034918;

        private color() {
        }
    }

    public static final class drawable {

        public static int splash_logo = 2131165443;

        public static int widget_preview_background = 2131165447;

        public static int widget_preview_check = 2131165448;

        public static int widget_preview_dot_blue = 2131165449;

        public static int widget_preview_dot_green = 2131165450;

        public static int widget_preview_dot_orange = 2131165451;

        public static int widget_preview_selected_day = 2131165452;

        public static int widget_preview_task_card = 2131165453;

        private drawable() {
        }
    }

    public static final class layout {

        public static int study_champ_calendar_widget_preview = 2131428596;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {

        public static int app_name = 2131755036;

        public static int widget_calendar_description = 2131755255;

        public static int widget_calendar_name = 2131755256;

        private string() {
        }
    }

    public static final class style {

        public static int Theme_App_Starting = 2131821111;

        public static int Theme_StudyChamp = 2131821220;

        private style() {
        }
    }

    public static final class xml {

        public static int study_champ_calendar_widget_info = 2131951616;

        private xml() {
        }
    }
}
