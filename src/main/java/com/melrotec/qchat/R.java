package com.melrotec.qchat;

/** R 资源类。 */
public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 2131623941;
        private style() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        private mipmap() {}
    }
}
