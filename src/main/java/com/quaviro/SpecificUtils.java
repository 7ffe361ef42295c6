package com.quaviro;

import android.content.Intent;
import android.os.Bundle;

/** Hooks for project-specific deployments. */
public class SpecificUtils {

	/**
	 * Anhui deployment: the app may be started by the province portal with its sign-in extras
	 * ("userName", "token"). They are kept here for the login to pick up.
	 */
	public static class AnHuiUtils {
		protected static String userName;
		protected static String token;
		protected static Bundle launchExtras;

		/** Keeps the portal's extras of a launching intent; an intent without them changes nothing. */
		public static void getIntentData(Intent intent) {
			if (intent == null || intent.getExtras() == null)
				return;
			Bundle extras = intent.getExtras();
			if (!extras.containsKey("userName") && !extras.containsKey("token"))
				return;
			launchExtras = new Bundle(extras);
			userName = extras.getString("userName");
			token = extras.getString("token");
		}

		public static String getUserName() {
			return userName;
		}

		public static String getToken() {
			return token;
		}

		public static Bundle getLaunchExtras() {
			return launchExtras;
		}

		/** Forgets the portal's extras once they were used. */
		public static void clear() {
			userName = null;
			token = null;
			launchExtras = null;
		}
	}
}
