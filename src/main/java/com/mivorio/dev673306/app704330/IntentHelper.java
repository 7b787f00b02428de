package com.mivorio.dev673306.app704330;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Builds and starts the e-mail and store intents. The store is chosen by the device maker:
 * Amazon devices use the Amazon Appstore, Huawei devices AppGallery, all others Google Play.
 */
final class IntentHelper {

	private IntentHelper() {
	}

	static void sendEmail(Context context, String address, String subject, String text) {
		// ACTION_SENDTO with a mailto URI offers only mail apps. The address is repeated in
		// EXTRA_EMAIL.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// If no app handles mailto, ActivityNotFoundException reaches the caller.
		context.startActivity(intent);
	}

	/** Opens the URI, or the web URI when no activity handles the first. */
	static void openUri(Context context, String uri, String webUri) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		} catch (ActivityNotFoundException e) {
			// Not caught: if nothing handles the web URI either, the exception reaches the caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)));
		}
	}

	static boolean isAmazonMarket() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean useAlternateMarket() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon Appstore query for a Play link, "" when the link names no app or developer. */
	static String toAmazonQuery(String link) {
		if (link.startsWith("details?id=")) {
			// "details?id=com.example.app" gives "android?p=com.example.app".
			return "android?p=" + link.substring("details?id=".length());
		} else if (link.startsWith("developer?id=")) {
			// "developer?id=Name" gives "android?s=Name&showAll=1".
			return "android?s=" + link.substring("developer?id=".length()) + "&showAll=1";
		}
		return "";
	}

	/** The AppGallery URI for a Play link to an app, null for any other link. */
	static String getAlternateMarketUri(Context context, String link) {
		return link.startsWith("details?id=") ? "appmarket://" + link : null;
	}
}
