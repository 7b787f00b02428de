/*
 * Opens the store page named by the Market160932_sublink resource in Amazon's store, an alternate
 * market or Google Play, depending on IntentHelper's checks. Each branch gives openUri an app URI
 * plus a web URI.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market160932 {

    public void runIntent(Context context) {
        
        final Context applicationContext = context.getApplicationContext();
        final Resources resources = applicationContext.getResources();
        String linkText = resources.getString(R.string.Market160932_sublink);
        
        if (IntentHelper.isAmazonMarket()) {
        
            String appName = IntentHelper.toAmazonQuery(linkText);
            // An empty query from toAmazonQuery shows a toast instead of opening a link.
            if (appName.length() > 0) {
                IntentHelper.openUri(context, "amzn://apps/" + appName, "http://www.amazon.com/gp/mas/dl/" + appName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
            
        } else  if (IntentHelper.useAlternateMarket()) {
            
            String appName = IntentHelper.getAlternateMarketUri(context, linkText);
            // A null or empty alternate URI opens nothing and shows no message.
            if (appName != null && !appName.equals("")) {
                IntentHelper.openUri(context, appName, appName);
            }
            
        } else {
            
            String uri = linkText;
            String webUri = null;
            if (linkText.startsWith("details?") || linkText.startsWith("developer?")) {
                webUri = "http://play.google.com/store/apps/" + linkText;
            } else if (linkText.startsWith("dev?")) {
                webUri = "https://play.google.com/store/apps/" + linkText;
            } else {
                webUri = "http://play.google.com/store/" + linkText;
            }
            
            IntentHelper.openUri(context, "market://" + uri, webUri);
        }
    }
}
