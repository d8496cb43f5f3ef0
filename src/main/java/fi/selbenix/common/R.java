package fi.selbenix.common;

/** Resource IDs, matching the AAPT-generated R file. */
public final class R
{
    private
    R() { }

    public static final
    class color
    {
        private
        color() { }

        public static int richieCommonCustomTabSecondaryToolbarColor = 0x7f060327;

        public static int richieCommonCustomTabToolbarColor = 0x7f060328;
    }

    public static final
    class id
    {
        private
        id() { }

        public static int tab_fragment_container = 0x7f090256;
    }

    public static final
    class layout
    {
        private
        layout() { }

        public static int richie_tab_fragment = 0x7f0c009c;
    }

    public static final
    class string
    {
        private
        string() { }

        public static int richie_http_event_device_type = 0x7f1100d0;

        public static int richiecommon_device_type = 0x7f1100d1;

        public static int ui_richie_no_internet_connection = 0x7f110126;
    }
}
