/*
 * Asks for and stores the user's ad consent for MainActivity. checkConsent waits half a second,
 * then either shows the consent dialog or, when a yes is already stored, asks the activity to show
 * its menu. The dialog shows text read from a raw resource. Its negative button saves false and
 * closes the activity, and its positive button saves true and, when asked to, shows the menu. The
 * answer lives under one boolean in private shared preferences, written by saveConsent and read by
 * hasConsent, which MainActivity also calls before building ads.
 */
package ralvefen.nasc.doug.ralvefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import setget.ratrep.R;

/**
 * Class to facilitate the use of adMob with GDPR
 */
public class GdprConsent {
    /**
     * Owner whose showMenu and onDestroy the delayed check and the dialog buttons call back into.
     */
    MainActivity activity;
    Handler handler = new Handler();

    /**
     * Each country is listed twice, once as a two-letter and once as a three-letter code, so
     * contains() matches either form.
     */
    ArrayList<String> euCountryCodes = new ArrayList<>(Arrays.asList(
            "AT", "AUT", // Austria
            "BE", "BEL", // Belgium
            "BG", "BGR", // Bulgaria
            "HR", "HRV", // Croatia
            "CY", "CYP", // Cyprus
            "CZ", "CZE", // Czechia
            "DK", "DNK", // Denmark
            "EE", "EST", // Estonia
            "FI", "FIN", // Finland
            "FR", "FRA", // France
            "DE", "DEU", // Germany
            "GR", "GRC", // Greece
            "HU", "HUN", // Hungary
            "IS", "ISL", // Iceland
            "IE", "IRL", // Ireland
            "IT", "ITA", // Italy
            "LV", "LVA", // Latvia
            "LI", "LIE", // Liechtenstein
            "LT", "LTU", // Lithuania
            "LU", "LUX", // Luxembourg
            "MT", "MLT", // Malta
            "NL", "NLD", // Netherlands
            "NO", "NOR", // Norway
            "PL", "POL", // Poland
            "PT", "PRT", // Portugal
            "RO", "ROU", // Romania
            "SK", "SVK", // Slovakia
            "SI", "SVN", // Slovenia
            "ES", "ESP", // Spain
            "SE", "SWE", // Sweden
            "GB", "GBR"));

    public GdprConsent(MainActivity activity) {
        this.activity = activity;
    }

    public void checkConsent() {

        // The check runs 500 ms later on the handler's thread, after MainActivity.onCreate has
        // already drawn the menu once; a stored yes calls showMenu again, which rebuilds the
        // layout.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hasConsent()) {
                    // showAds true lets a yes show the menu, and that first showMenu call after
                    // consent also builds the ads.
                    showConsentDialog("NO, Leave.", "YES, Continue.", true);
                } else {
                    activity.showMenu();
                }
            }
        }, 500);
    }

    public void showConsentDialog(String bt1, String bt2, final boolean showAds) {
        // Any exception while reading the text or building the dialog is caught and ignored, and
        // then no dialog appears.
        try {

            InputStream inputStream = activity.getResources().openRawResource(R.raw.consent);

            // The buffer is sized from available() and filled by one read call.
            byte[] byteT = new byte[inputStream.available()];
            inputStream.read(byteT);
            inputStream.close();
            // Bytes are decoded with the platform default charset.
            String data = new String(byteT);
            AlertDialog.Builder termos = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
            termos.setTitle(activity.getString(R.string.app_name));
            // Not cancelable, so Back or an outside tap cannot dismiss it; only the two buttons
            // close it.
            termos.setCancelable(false);

            TextView textView = new TextView(activity);

            textView.setPadding(5,0,4,0);
            textView.setGravity(Gravity.CENTER);
            textView.setText(data);
            // This spannable copy replaces the plain text set just before; Linkify wraps web
            // addresses in it as spans, and LinkMovementMethod then makes them respond to taps.
            final SpannableString s = new SpannableString(data);
            Linkify.addLinks(s, Linkify.WEB_URLS);
            textView.setText(s);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            termos.setView(textView);

            termos.setNegativeButton(bt1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The refusal is saved before the activity closes, so later hasConsent calls
                    // return false.
                    saveConsent(false);
                    activity.onDestroy();
                }
            });
            termos.setPositiveButton(bt2, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveConsent(true);

                    // The revoke button passes false because the menu is already on screen.
                    if (showAds) {
                        activity.showMenu();
                    }
                }
            });
            termos.show();
        } catch (Exception ex) {}
    }

    public void saveConsent(boolean yesNo) {
        SharedPreferences termosSalvos = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = termosSalvos.edit();
        editor.putBoolean("OKTERMO", yesNo);
        // commit writes synchronously, so the showMenu call in the positive button already sees
        // the new value through hasConsent.
        editor.commit();
    }

    public boolean hasConsent() {
        SharedPreferences termosSalvos = activity.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // Defaults to false when nothing was saved yet, so on a first run checkConsent shows the
        // dialog.
        return termosSalvos.getBoolean("OKTERMO", false);
    }
}
