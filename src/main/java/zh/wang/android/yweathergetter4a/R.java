package zh.wang.android.yweathergetter4a;

public final class R {
    public static final class string {
        /**
         * 应用显示名称<br>
         * <b>String resource "app_name".</b>
         */
        public static final int app_name=0x7f0e002d;
    }
}
