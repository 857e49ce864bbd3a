/*
 * Mirrors the generated R resource ids into plain static int fields grouped by resource kind, so
 * other classes refer to AppResources.DrawableIds, ViewIds and LayoutIds instead of R directly;
 * SplashActivity, for instance, inflates LayoutIds.splash and finds its views and button
 * background through these fields. Each value is read from R once, when its nested class is first
 * initialized. The fields are not final, so any code can reassign one at runtime and every later
 * reader sees the new value.
 */
package com.sylazo.one.optimizer;

public final class AppResources {

	/**
	 * Drawable ids; SplashActivity wraps style_layout in a RippleDrawable as the background of its
	 * skip and update buttons.
	 */
	public static final class DrawableIds {

		/**
		 * Copied from R when DrawableIds is first loaded; assigning this field later changes what
		 * later readers get, not the resource itself.
		 */
		public static int app_icon = R.drawable.app_icon;

		public static int default_image = R.drawable.default_image;

		public static int ic_app = R.drawable.ic_app;

		public static int ic_fast = R.drawable.ic_fast;

		public static int ic_fast_folder = R.drawable.ic_fast_folder;

		public static int ic_game = R.drawable.ic_game;

		public static int ic_highmode = R.drawable.ic_highmode;

		public static int ic_invisible = R.drawable.ic_invisible;

		public static int ic_netimizer = R.drawable.ic_netimizer;

		public static int ic_optimizer = R.drawable.ic_optimizer;

		public static int style_layout = R.drawable.style_layout;

		public static int style_lboost = R.drawable.style_lboost;

		public static int style_lbottom = R.drawable.style_lbottom;

		public static int style_lfilter = R.drawable.style_lfilter;

		public static int style_list = R.drawable.style_list;

		public static int style_lmore = R.drawable.style_lmore;

		public static int style_lperform = R.drawable.style_lperform;

		public static int thumb = R.drawable.thumb;

		public static int thumb_d = R.drawable.thumb_d;

		public static int track = R.drawable.track;

		public static int track_d = R.drawable.track_d;

	}

	/**
	 * View ids for findViewById; each must name a view in the layout currently set as content,
	 * otherwise the lookup returns null.
	 */
	public static final class ViewIds {

		public static int b_launch = R.id.b_launch;

		public static int b_skip = R.id.b_skip;

		public static int b_update = R.id.b_update;

		public static int i_apk = R.id.i_apk;

		public static int i_doptimizer = R.id.i_doptimizer;

		public static int i_fast = R.id.i_fast;

		public static int i_filter = R.id.i_filter;

		public static int i_highmode = R.id.i_highmode;

		public static int i_netimizer = R.id.i_netimizer;

		public static int i_selectedIcon = R.id.i_selectedIcon;

		public static int l_bg = R.id.l_bg;

		public static int l_bottom = R.id.l_bottom;

		public static int l_button = R.id.l_button;

		public static int l_dialog = R.id.l_dialog;

		public static int l_doptimizer = R.id.l_doptimizer;

		public static int l_gamefilter = R.id.l_gamefilter;

		public static int l_highmode = R.id.l_highmode;

		public static int l_info = R.id.l_info;

		public static int l_more = R.id.l_more;

		public static int l_netimizer = R.id.l_netimizer;

		public static int l_perform = R.id.l_perform;

		public static int l_selected = R.id.l_selected;

		public static int l_space = R.id.l_space;

		public static int l_title = R.id.l_title;

		public static int l_top = R.id.l_top;

		public static int l_warn = R.id.l_warn;

		public static int listapp = R.id.listapp;

		public static int ls_more = R.id.ls_more;

		public static int lt_doptimizer = R.id.lt_doptimizer;

		public static int lt_highmode = R.id.lt_highmode;

		public static int lt_info = R.id.lt_info;

		public static int lt_netimizer = R.id.lt_netimizer;

		public static int lt_selected = R.id.lt_selected;

		public static int lt_title = R.id.lt_title;

		/**
		 * Shares its name with LayoutIds.main but holds an R.id value, not a layout id, so the two
		 * are not interchangeable.
		 */
		public static int main = R.id.main;

		public static int s_doptimizer = R.id.s_doptimizer;

		public static int s_gamefilter = R.id.s_gamefilter;

		public static int s_highmode = R.id.s_highmode;

		public static int s_netimizer = R.id.s_netimizer;

		public static int t_battery = R.id.t_battery;

		public static int t_doptimizer = R.id.t_doptimizer;

		public static int t_highmode = R.id.t_highmode;

		public static int t_idoptimizer = R.id.t_idoptimizer;

		public static int t_ihighmode = R.id.t_ihighmode;

		public static int t_inetimizer = R.id.t_inetimizer;

		public static int t_ititle = R.id.t_ititle;

		public static int t_launch = R.id.t_launch;

		public static int t_mode = R.id.t_mode;

		public static int t_name = R.id.t_name;

		public static int t_netimizer = R.id.t_netimizer;

		public static int t_paccurate = R.id.t_paccurate;

		public static int t_performance = R.id.t_performance;

		public static int t_pkg = R.id.t_pkg;

		public static int t_ram = R.id.t_ram;

		public static int t_selectedName = R.id.t_selectedName;

		public static int t_selectedPkg = R.id.t_selectedPkg;

		public static int t_subtitle = R.id.t_subtitle;

		public static int t_title = R.id.t_title;

		public static int t_warn = R.id.t_warn;

	}

	/**
	 * Layout ids passed to setContentView; splash is the one SplashActivity shows, and it must
	 * contain the ViewIds that activity looks up.
	 */
	public static final class LayoutIds {

		public static int l_list = R.layout.l_list;

		public static int main = R.layout.main;

		public static int splash = R.layout.splash;

	}

}
