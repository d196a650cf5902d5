package com.example.drugclearance;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f050021;
    public static int ic_launcher_background = 0x7f050060;
    public static int purple_200 = 0x7f0502f9;
    public static int purple_500 = 0x7f0502fa;
    public static int purple_700 = 0x7f0502fb;
    public static int teal_200 = 0x7f050308;
    public static int teal_700 = 0x7f050309;
    public static int transparent = 0x7f05030c;
    public static int white = 0x7f05030f;
  }

  public static final class drawable {
    private drawable() {}

    public static int crp_logo = 0x7f070084;
    public static int fit2drive_logo = 0x7f07008a;
    public static int ic_launcher_background = 0x7f070095;
    public static int ic_launcher_foreground = 0x7f070096;
    public static int instructions = 0x7f0700a1;
    public static int splash_full = 0x7f0700ea;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int alcohol_input_bac = 0x7f0f001b;
    public static int alcohol_input_drinks = 0x7f0f001c;
    public static int app_name = 0x7f0f001e;
    public static int bac_field = 0x7f0f0020;
    public static int back = 0x7f0f0021;
    public static int calculate = 0x7f0f0028;
    public static int disclaimer_accept = 0x7f0f0038;
    public static int disclaimer_body = 0x7f0f0039;
    public static int disclaimer_short = 0x7f0f003a;
    public static int disclaimer_title = 0x7f0f003b;
    public static int drinks_count = 0x7f0f003c;
    public static int email = 0x7f0f003e;
    public static int enable_exact_alarms_to_activate_reminders = 0x7f0f003f;
    public static int estimated_doses = 0x7f0f0042;
    public static int fill_user_fields = 0x7f0f0046;
    public static int hours_since = 0x7f0f0048;
    public static int instructions_placeholder = 0x7f0f004c;
    public static int lang_de = 0x7f0f004e;
    public static int lang_en = 0x7f0f004f;
    public static int lang_ro = 0x7f0f0050;
    public static int lang_system = 0x7f0f0051;
    public static int menu_contact = 0x7f0f00b1;
    public static int menu_instructions = 0x7f0f00b2;
    public static int menu_language = 0x7f0f00b3;
    public static int menu_privacy = 0x7f0f00b4;
    public static int quick_pick_label = 0x7f0f00fa;
    public static int result_title = 0x7f0f00fd;
    public static int retest_scheduled = 0x7f0f00fe;
    public static int retest_time_msg = 0x7f0f00ff;
    public static int saliva_hint = 0x7f0f0100;
    public static int save_user = 0x7f0f0101;
    public static int share = 0x7f0f0107;
    public static int substance = 0x7f0f010e;
    public static int tab_alcohol = 0x7f0f0111;
    public static int tab_drugs = 0x7f0f0112;
    public static int time_for_next_test = 0x7f0f0114;
    public static int user_age = 0x7f0f0117;
    public static int user_height_cm = 0x7f0f0118;
    public static int user_name = 0x7f0f0119;
    public static int user_weight_kg = 0x7f0f011a;
    public static int whatsapp = 0x7f0f011b;
  }

  public static final class style {
    private style() {}

    public static int Theme_DrugClearance = 0x7f100233;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f120000;
    public static int data_extraction_rules = 0x7f120001;
    public static int file_paths = 0x7f120002;
    public static int locale_config = 0x7f120003;
  }
}
