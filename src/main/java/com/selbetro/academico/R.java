package com.selbetro.academico;

public final class R {

    private R() {
    }

    public static final class color {
        public static int accent_emerald = 0x7f050019;
        public static int accent_gold = 0x7f05001a;
        public static int accent_rose = 0x7f05001d;
        public static int primary_navy = 0x7f05004b;
        public static int primary_surface = 0x7f05004c;
        public static int text_primary = 0x7f05005d;
        public static int text_secondary = 0x7f05005e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070066;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int asistencias_title = 0x7f0d001d;
        public static int cloud_sync_connected = 0x7f0d0027;
        public static int cloud_sync_connecting = 0x7f0d0028;
        public static int cloud_sync_offline = 0x7f0d0029;
        public static int email_hint = 0x7f0d002f;
        public static int environment_label = 0x7f0d0030;
        public static int login_button = 0x7f0d003d;
        public static int login_subtitle = 0x7f0d003e;
        public static int login_title = 0x7f0d003f;
        public static int marcar_entrada_todos = 0x7f0d0078;
        public static int marcar_salida_todos = 0x7f0d0079;
        public static int materias_title = 0x7f0d007a;
        public static int password_hint = 0x7f0d007d;
        public static int search_students_hint = 0x7f0d0081;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SistemaAcademico = 0x7f0e010d;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f100000;
        public static int data_extraction_rules = 0x7f100001;

        private xml() {
        }
    }
}
