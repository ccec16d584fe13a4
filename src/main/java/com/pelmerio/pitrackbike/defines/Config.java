package com.pelmerio.pitrackbike.defines;

import android.graphics.Color;

/**
 * Collection of available Debug/Developer options for the app
 */
public class Config {
  /**
   * Compile-time constants are inlined into callers, which need recompiling after a change.
   */
  public static final boolean isPelmerio = false;
	public static final boolean isDummyOn = false;
	public static final boolean isDeveloper = false;

	public static String getChangePwUrl() {
		return "https://portal.example/index.php/passwort-vergessen.html";
	}

	/**
	 * The account server's base URL; the system property pitrackbike.server points it elsewhere.
	 */
	public static String getServerUrl() {
		return System.getProperty("pitrackbike.server", "https://server.example/tracker/");
	}

	public static int getBackgroundColor() {
		// Opaque result, 0xFFEE2106.
		return Color.parseColor("#ee2106");// orange/red
	}
}
