package com.callalin.pr.resources;

public final class R {
	public static final class drawable {
		public static final int app_icon = 0x7f020054;
		public static final int ic_static_notification = 0x7f020084;
	}
	
	public static final class mipmap {
		public static final int app_icon = 0x7f030000;
	}
	
	public static final class string {
		public static final int app_name = 0x7f07003c;		
	}
	
}
