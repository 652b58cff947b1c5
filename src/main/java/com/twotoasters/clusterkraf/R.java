package com.twotoasters.clusterkraf;

public final class R {
	public static final class drawable {
		public static final int ic_launcher = 2130837701;
	}
	public static final class string {
		public static final int app_name = 2131492898;
	}
	public static final class style {
		public static final int AppBaseTheme = 2131427472;
		public static final int AppTheme = 2131427473;
	}
}
