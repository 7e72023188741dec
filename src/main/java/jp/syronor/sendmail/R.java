package jp.syronor.sendmail;

public final class R {
    public static final class string {
        public static final int sm_button_cancel=0x7f070054;
        public static final int sm_button_faq=0x7f070053;
        public static final int sm_button_inquiry=0x7f070052;
        public static final int sm_dialog_body=0x7f070050;
        public static final int sm_dialog_title=0x7f070051;
        public static final int sm_faq_url=0x7f070056;
        public static final int sm_mail_body=0x7f070055;
        public static final int sm_version=0x7f070057;
    }
}
