/*
 * Reads an email address, subject and body from string resources and hands them to
 * IntentHelper.sendEmail.
 */
package com.mivorio.dev673306.app704330;

import android.content.Context;
import android.content.res.Resources;

public class Email25299 {

  public void runIntent(Context context) {

    // Strings come from the application context's resources, but the caller's own context is what
    // sendEmail receives.
    final Context applicationContext = context.getApplicationContext();
    final Resources resources = applicationContext.getResources();
    final String address = resources.getString(R.string.Email25299_address);
    final String subject = resources.getString(R.string.Email25299_subject);
    final String text = resources.getString(R.string.Email25299_text);
    
    IntentHelper.sendEmail(context, address, subject, text);
  }
}
