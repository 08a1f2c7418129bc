package de.fenvilin.smartmap.clustering;

public final class R {
	public static final class string {
		public static final int about = 2131099669;
		public static final int about_message = 2131099672;
		public static final int app_name = 2131099858;
		public static final int base = 2131099689;
		public static final int base_nl = 2131099860;
		public static final int bing = 2131099861;
		public static final int compass = 2131099863;
		public static final int cyclemap = 2131099696;
		public static final int fiets_nl = 2131100413;
		public static final int first_fix_message = 2131100414;
		public static final int format_distance_feet = 2131100415;
		public static final int format_distance_kilometers = 2131100416;
		public static final int format_distance_meters = 2131100417;
		public static final int format_distance_miles = 2131100418;
		public static final int format_distance_nautical_miles = 2131100419;
		public static final int hills = 2131099727;
		public static final int map_mode = 2131099738;
		public static final int mapbox = 2131100792;
		public static final int mapnik = 2131100793;
		public static final int mapquest_aerial = 2131100794;
		public static final int mapquest_osm = 2131100795;
		public static final int my_location = 2131099740;
		public static final int offline = 2131100796;
		public static final int osmbonuspack_directions_1 = 2131099745;
		public static final int osmbonuspack_directions_12 = 2131099746;
		public static final int osmbonuspack_directions_17 = 2131099837;
		public static final int osmbonuspack_directions_18 = 2131099838;
		public static final int osmbonuspack_directions_19 = 2131099839;
		public static final int osmbonuspack_directions_2 = 2131099747;
		public static final int osmbonuspack_directions_24 = 2131099748;
		public static final int osmbonuspack_directions_27 = 2131099749;
		public static final int osmbonuspack_directions_28 = 2131099750;
		public static final int osmbonuspack_directions_29 = 2131099751;
		public static final int osmbonuspack_directions_3 = 2131099752;
		public static final int osmbonuspack_directions_30 = 2131099753;
		public static final int osmbonuspack_directions_31 = 2131099754;
		public static final int osmbonuspack_directions_32 = 2131099755;
		public static final int osmbonuspack_directions_33 = 2131099756;
		public static final int osmbonuspack_directions_34 = 2131099757;
		public static final int osmbonuspack_directions_4 = 2131099758;
		public static final int osmbonuspack_directions_5 = 2131099759;
		public static final int osmbonuspack_directions_6 = 2131099760;
		public static final int osmbonuspack_directions_7 = 2131099761;
		public static final int osmbonuspack_directions_8 = 2131099762;
		public static final int osmbonuspack_format_distance_kilometers = 2131099840;
		public static final int osmbonuspack_format_distance_meters = 2131099841;
		public static final int osmbonuspack_format_hours = 2131099842;
		public static final int osmbonuspack_format_minutes = 2131099843;
		public static final int osmbonuspack_format_seconds = 2131099844;
		public static final int public_transport = 2131100798;
		public static final int roads_nl = 2131100799;
		public static final int samples = 2131100800;
		public static final int set_mode_hide_me = 2131100801;
		public static final int set_mode_offline = 2131100802;
		public static final int set_mode_online = 2131100803;
		public static final int set_mode_show_me = 2131100804;
		public static final int topo = 2131099835;
		public static final int unknown = 2131099836;
	}

	public static final class layout {
		public static final int bonuspack_bubble = 2130903071;
	}

	public static final class id {
		public static final int bubble_description = 2131493017;
		public static final int bubble_image = 2131493015;
		public static final int bubble_moreinfo = 2131493019;
		public static final int bubble_subdescription = 2131493018;
		public static final int bubble_title = 2131493016;
	}

	public static final class drawable {
		public static final int bonuspack_bubble = 2130837600;
		public static final int btn_moreinfo = 2130837606;
		public static final int center = 2130837607;
		public static final int direction_arrow = 2130837614;
		public static final int ic_menu_compass = 2130837623;
		public static final int ic_menu_mapmode = 2130837624;
		public static final int ic_menu_mylocation = 2130837625;
		public static final int ic_menu_offline = 2130837626;
		public static final int marker_cluster = 2130837651;
		public static final int marker_default = 2130837652;
		public static final int marker_default_focused_base = 2130837653;
		public static final int marker_search = 2130837655;
		public static final int moreinfo_arrow = 2130837677;
		public static final int moreinfo_arrow_pressed = 2130837679;
		public static final int navto_small = 2130837680;
		public static final int next = 2130837681;
		public static final int person = 2130837695;
		public static final int previous = 2130837696;
		public static final int zoom_in = 2130837717;
		public static final int zoom_out = 2130837718;
	}

}
