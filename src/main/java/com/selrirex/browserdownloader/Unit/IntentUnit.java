package com.selrirex.browserdownloader.Unit;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * Intents the browser hands to other apps, the live browser activity that dialogs are shown in,
 * and the flag that a language change leaves for the browser.
 */
public class IntentUnit {
    /**
     * Weak so a closed activity can still be collected; getContext then returns null, which
     * BDToast accepts.
     */
    private static WeakReference<Context> context = new WeakReference<>(null);
    /**
     * Static, so it lasts as long as the process, not one activity.
     */
    private static boolean langChange = false;

    /**
     * A mail app's compose screen, filled from a mailto: link.
     */
    public static Intent getEmailIntent(MailTo mailTo) {
        // SENDTO with a bare "mailto:" limits the choice to mail apps; the addresses go in the
        // extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // EXTRA_EMAIL takes a String array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
        intent.putExtra(Intent.EXTRA_CC, mailTo.getCc());
        intent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
        return intent;
    }

    public static Context getContext() {
        return context.get();
    }

    public static void setContext(Context context) {
        IntentUnit.context = new WeakReference<>(context);
    }

    public static boolean isLangChange() {
        return langChange;
    }

    public static void setLangChange(boolean langChange) {
        IntentUnit.langChange = langChange;
    }
}
