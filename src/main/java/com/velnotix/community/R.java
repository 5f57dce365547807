package com.velnotix.community;

public final class R {
	private R() {
	}

	public static final class color {
		public static int colorPrimary = 0x7f060032;
		public static int iconBackground = 0x7f06007a;
		public static int splashscreen_background = 0x7f0603c5;

		private color() {
		}
	}

	public static final class drawable {
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_reactnavigationelements_ff3a117d7f6d2356ba72024c148f746a_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f080028;
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_reactnavigationelements_ff3a117d7f6d2356ba72024c148f746a_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f080029;
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_reactnavigationelements_ff3a117d7f6d2356ba72024c148f746a_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f08002a;
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_reactnavigationelements_ff3a117d7f6d2356ba72024c148f746a_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f08002b;
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_reactnavigationelements_ff3a117d7f6d2356ba72024c148f746a_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f08002c;
		public static int assets_certificationv1_bronze = 0x7f08007c;
		public static int assets_certificationv1_enterprise = 0x7f08007d;
		public static int assets_certificationv1_gold = 0x7f08007e;
		public static int assets_certificationv1_official = 0x7f08007f;
		public static int assets_certificationv1_personal = 0x7f080080;
		public static int assets_certificationv1_silver = 0x7f080081;
		public static int assets_pandengzhemark = 0x7f080082;
		public static int ic_launcher_background = 0x7f08010b;
		public static int rn_edit_text_material = 0x7f0801b3;
		public static int splashscreen_logo = 0x7f0801bb;

		private drawable() {
		}
	}

	public static final class integer {
		public static int react_native_dev_server_port = 0x7f0b0049;

		private integer() {
		}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f100000;
		public static int ic_launcher_foreground = 0x7f100001;
		public static int ic_launcher_round = 0x7f100002;

		private mipmap() {
		}
	}

	public static final class raw {
		public static int ___pdzandroidcoldlinkf420261030r1_genericr2_typecheckenvr2_deps_pnpm_expogooglefontsmaterialsymbols0449_node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120000;
		public static int keep = 0x7f120002;

		private raw() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f13001d;
		public static int expo_runtime_version = 0x7f1300b3;
		public static int expo_splash_screen_resize_mode = 0x7f1300b4;
		public static int react_native_dev_server_ip = 0x7f13014d;

		private string() {
		}
	}

	public static final class style {
		public static int AppTheme = 0x7f14000d;
		public static int Theme_App_SplashScreen = 0x7f14028b;

		private style() {
		}
	}

	public static final class xml {
		public static int pdz_referral_share_paths = 0x7f160008;

		private xml() {
		}
	}
}
