package fi.selbenix.maggio;

public final class R {
    private R() {}

    public static final class bool {
        public static int fullWidthTocView = 2131034122;

        private bool() {}
    }

    public static final class color {
        public static int m_window_reader_bg_color = 2131100230;

        public static int maggioTocDefaultBackgroundColor = 2131100231;

        public static int maggio_default_spread_selection_color = 2131100232;

        private color() {}
    }

    public static final class dimen {
        public static int maggio_reader_navigation_bar_thickness = 2131165786;

        public static int maggio_selected_spread_frame_width = 2131165787;

        private dimen() {}
    }

    public static final class drawable {
        public static int ic_bookmark_border_white_24dp = 2131230887;

        public static int ic_bookmark_border_white_36dp = 2131230888;

        public static int ic_menu_white_24dp = 2131230903;

        public static int ic_share_white_24dp = 2131230911;

        public static int ic_share_white_36dp = 2131230912;

        public static int maggio_toc_item_background = 2131230942;

        public static int maggio_toc_item_text = 2131230943;

        public static int spread_buttons_background = 2131231006;

        private drawable() {}
    }

    public static final class id {
        public static int bookmarkButton = 2131296357;

        public static int maggioReaderIssueContentLayout = 2131296627;

        public static int maggioReaderIssueReadingActivityDrawerLayout = 2131296628;

        public static int maggioReaderIssueTocListView = 2131296629;

        public static int maggioReaderSpreadsPager = 2131296630;

        public static int maggioTocEntryAuthorLabel = 2131296631;

        public static int maggioTocEntryDescriptionLabel = 2131296632;

        public static int maggioTocEntryKickerLabel = 2131296633;

        public static int maggioTocEntryPageNumberLabel = 2131296634;

        public static int maggioTocEntryTitleLabel = 2131296635;

        public static int shareButton = 2131296812;

        public static int show_thumbnail_grid_button = 2131296819;

        public static int thumbnail_grid_toc_button = 2131296885;

        public static int thumbnail_grid_toolbar_title = 2131296886;

        public static int thumbnail_grid_view = 2131296887;

        private id() {}
    }

    public static final class layout {
        public static int activity_issue_reading = 2131492892;

        public static int fragment_pages = 2131492917;

        public static int maggio_toc_entry = 2131492957;

        public static int spread_buttons = 2131493027;

        public static int thumbnail_grid_fragment = 2131493030;

        private layout() {}
    }

    public static final class string {
        public static int fragment_pages_grid_toc = 2131820625;

        public static int ui_bookmark_description_template = 2131820767;

        public static int ui_error_adding_bookmark = 2131820794;

        public static int ui_error_removing_bookmark = 2131820799;

        private string() {}
    }

    public static final class style {
        public static int Theme_Maggio_Reader = 2131886655;

        private style() {}
    }
}
