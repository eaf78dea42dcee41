/*
 * Builds an email from three string resources (address, subject and body), hands it to
 * ExternalIntents.sendEmail, then records an "Email" event with the address and subject in
 * Analytics and ends that event at once.
 */
package com.dalvitix.dev11.englishaudiobiblenrsv;

import android.content.Context;
import android.content.res.Resources;

public class Email12097 {
  public void runIntent(final Context contextParam) {
    // Resources are read through the application context, but the caller's own context is the one
    // passed on to sendEmail.
    final Context context = contextParam.getApplicationContext();
    final Resources resources = context.getResources();

    final String email = resources.getString(R.string.Email12097_address);
    final String subject = resources.getString(R.string.Email12097_subject);
    final String content = resources.getString(R.string.Email12097_text);
    ExternalIntents.sendEmail(contextParam, email, subject, content);

    Analytics.trackEvent("Email", email, subject);
    Analytics.endEvent("Email");
  }
}
