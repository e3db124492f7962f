package mobi.melmevia.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands an e-mail to the user's mail app.
 */
public final class EmailSender {

    private EmailSender() {
    }

    public static void send(Context context, String to, String subject, String body) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, subject));
    }
}
