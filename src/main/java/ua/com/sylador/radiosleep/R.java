package ua.com.sylador.radiosleep;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class anim {
        public static final int push_left_in=0x7f040000;
        public static final int push_left_out=0x7f040001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int radio_sleep=0x7f020001;
    }
    public static final class id {
        public static final int btnAdditionally=0x7f060007;
        public static final int btnSleepTime=0x7f060003;
        public static final int btnWakeUpTime=0x7f060005;
        public static final int chkEnabled=0x7f060009;
        public static final int chkNoChangeWifi=0x7f06000c;
        public static final int chkSounds=0x7f06000d;
        public static final int layout1=0x7f060001;
        public static final int layout2=0x7f06000a;
        public static final int textView1=0x7f060002;
        public static final int textView2=0x7f060004;
        public static final int textView3=0x7f060006;
        public static final int textView4=0x7f060008;
        public static final int textView5=0x7f06000b;
        public static final int vSwitcher=0x7f060000;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int additionally=0x7f050008;
        public static final int app_name=0x7f050000;
        public static final int application_enablity=0x7f050003;
        public static final int play_sounds=0x7f05000a;
        public static final int shedule_disabled=0x7f050005;
        public static final int shedule_enabled=0x7f050004;
        public static final int sleep_time=0x7f050001;
        public static final int turn_off_wifi=0x7f050009;
        public static final int turning_off=0x7f050006;
        public static final int turning_on=0x7f050007;
        public static final int wake_up_time=0x7f050002;
    }
}
