package androidx.core;

/** The ids of the androidx.core resources in src/main/res that NotificationCompat.CallStyle uses
    (an Android build generates this class from the core AAR; public.xml pins the ids). */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int call_notification_answer_color=0x7f050044;
        public static int call_notification_decline_color=0x7f050045;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_call_answer=0x7f070075;
        public static int ic_call_answer_low=0x7f070076;
        public static int ic_call_answer_video=0x7f070077;
        public static int ic_call_answer_video_low=0x7f070078;
        public static int ic_call_decline=0x7f070079;
        public static int ic_call_decline_low=0x7f07007a;
    }

    public static final class string {
        private string() {}

        public static int call_notification_answer_action=0x7f0e0041;
        public static int call_notification_answer_video_action=0x7f0e0042;
        public static int call_notification_decline_action=0x7f0e0043;
        public static int call_notification_hang_up_action=0x7f0e0044;
        public static int call_notification_incoming_text=0x7f0e0045;
        public static int call_notification_ongoing_text=0x7f0e0046;
        public static int call_notification_screening_text=0x7f0e0047;
    }
}
