/*
 * Robolectric tests drive the app's launcher activity through its consent dialog, menu, loading
 * and tone screens, torch, share, about dialog and back handling. setUp fixes the shadows so
 * media, asset and AsyncTask behaviour is predictable, and the helpers start the activity in a
 * chosen state and advance the paused main looper. Each test starts the activity (with or without
 * stored consent), clicks through helpers that idle the looper, then checks stored preferences,
 * views, the MediaPlayer and CameraManager shadows, and the activity's player, adView,
 * interstitialAd and showAdOnStart fields.
 */
package ralvefen.nasc.doug.ralvefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import setget.ratrep.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context shared with the activity, so the prefs, assets and CameraManager read
     * here are the ones the activity writes to and uses.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(); kept so a test can drive later lifecycle steps, as the torch test does with
     * destroy.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The device: every tone plays, a tone is known by its offset in the apk, and the two
        // seconds of StartupTask pass on the test's own thread.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
        // The key ignores the descriptor and keeps only the start offset, so two assets compare
        // equal only when they start at the same offset in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The descriptor transform is static, so it is cleared after each test to keep it from
        // reaching other tests.
        DataSource.reset();
    }

    /** Starts the manifest's launcher activity, as the host does. */
    @SuppressWarnings("unchecked")
    private MainActivity start() throws Exception {
        // Launching through the package manager checks the manifest too: with no launcher entry
        // the intent is null and this line throws, and if the launcher is not MainActivity the
        // cast below fails.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the window visible, as a real
        // launch would.
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = (MainActivity) controller.get();
        return activity;
    }

    /** Starts with consent stored and past the consent check. */
    private MainActivity startConsented() throws Exception {
        // commit() writes synchronously, so the flag is stored before onCreate can read it; the
        // file and key names must match the ones the activity uses.
        app.getSharedPreferences("GDPR", Context.MODE_PRIVATE).edit().putBoolean("OKTERMO", true).commit();
        start();
        // The consent test shows the dialog appears only after the looper has advanced half a
        // second, so idling 500 ms here gets past that check.
        idle(500);
        return activity;
    }

    private MainActivity soundScreen() throws Exception {
        startConsented();
        // With AsyncTask run inline, the idle inside click() is enough to reach the sound screen.
        click(R.id.btStart);
        return activity;
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due in that span; idle(0)
        // runs only tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        button(id).performClick();
        // Idling after the click lets posted work, such as a task's result delivered to the main
        // thread, run before the test asserts.
        idle(0);
    }

    private boolean menuShown() {
        // Only the menu layout holds btStart, so this is false on the loading and sound screens.
        return activity.findViewById(R.id.btStart) != null;
    }

    private boolean loadingShown() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The loading screen is recognised as a bare TextView with no id at the root of the
        // content view.
        return content instanceof TextView && content.getId() == View.NO_ID;
    }

    private Boolean storedConsent() {
        var prefs = app.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        // Gives null when the key was never written, so "never asked" stays distinct from a stored
        // false.
        return prefs.contains("OKTERMO") ? prefs.getBoolean("OKTERMO", false) : null;
    }

    private DataSource tone(String name) throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd(name + ".ogg")) {
            // Builds the same key as the transform in setUp; if soundbtn10.ogg started at offset
            // 4096, both would give "offset 4096" and the DataSources would be equal.
            return DataSource.toDataSource("offset " + fd.getStartOffset());
        }
    }

    private boolean torch() throws Exception {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private void addCamera() {
        // Must run before the activity starts looking for a camera; lightWithoutCameraKeepsColour
        // leaves it out on purpose.
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @Test
    public void startShowsMenu() throws Exception {
        start();
        assertTrue(menuShown());
        // The README's start command: say what the menu shows.
        ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Each child is cast to Button, so any other kind of view in the menu makes this test
            // fail.
            System.out.println("[" + ((Button) menu.getChildAt(i)).getText() + "]");
        }
    }

    @Test
    public void consentDialogOpensOnStartAndYesStoresTrueAndShowsMenu() throws Exception {
        start();
        // No dialog exists straight after launch; it only shows once the looper advances below.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle(500);
        // No ad is set up or requested before the user accepts.
        assertNull(activity.adView);
        assertNull(activity.interstitialAd);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(app.getString(R.string.app_name), shadow.getTitle().toString());
        // Not cancelable, so back or an outside tap cannot dismiss it without a choice.
        assertFalse(shadow.isCancelable());
        TextView text = (TextView) shadow.getView();
        try (InputStream raw = app.getResources().openRawResource(R.raw.consent)) {
            assertEquals(new String(raw.readAllBytes()), text.getText().toString());
        }
        // A URL span must be present, so the text holds at least one link as well as matching the
        // raw resource.
        assertTrue(text.getUrls().length > 0);
        assertEquals("NO, Leave.", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Boolean.TRUE, storedConsent());
        assertTrue(menuShown());
        assertFalse(activity.isFinishing());
        // The ad objects exist only once the user has accepted, compared with the nulls checked
        // before the dialog.
        assertNotNull(activity.adView);
        assertNotNull(activity.interstitialAd);
    }

    @Test
    public void consentNoStoresFalseAndCloses() throws Exception {
        start();
        idle(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Boolean.FALSE, storedConsent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentOpensNoDialog() throws Exception {
        startConsented();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(menuShown());
    }

    @Test
    public void revokeStoresFalseAndCloses() throws Exception {
        startConsented();
        click(R.id.revokeButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("YES, Continue.", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        Button revoke = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("REVOKE", revoke.getText());
        revoke.performClick();
        idle(0);
        assertEquals(Boolean.FALSE, storedConsent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void revokeDialogYesStoresTrueAndKeepsScreen() throws Exception {
        // Starts without stored consent and opens the revoke dialog before the delayed consent
        // check runs, so the latest dialog is the revoke one.
        start();
        Button startButton = button(R.id.btStart);
        click(R.id.revokeButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(Boolean.TRUE, storedConsent());
        // The same Button instance shows the menu was not rebuilt after YES.
        assertSame(startButton, button(R.id.btStart));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void startShowsLoadingThenSoundScreenWithBanner() throws Exception {
        startConsented();
        // No idle yet, so the loading screen can be seen before the looper delivers the sound
        // screen.
        button(R.id.btStart).performClick();
        assertTrue(loadingShown());
        idle(0);
        ViewGroup adMob = (ViewGroup) activity.findViewById(R.id.adMob);
        assertTrue(adMob.getChildAt(0) instanceof AdView);
    }

    @Test
    public void toneButtonLoopsItsToneAndStopsOnSecondTap() throws Exception {
        soundScreen();
        click(R.id.bt10);
        // The shadow of the first player is kept because activity.player may be replaced by a
        // later tap.
        ShadowMediaPlayer player = shadowOf(activity.player);
        assertEquals(State.STARTED, player.getState());
        assertTrue(activity.player.isLooping());
        assertEquals(tone("soundbtn10"), player.getDataSource());
        assertEquals(Color.RED, button(R.id.bt10).getCurrentTextColor());

        click(R.id.bt10);
        // END means the player was released, not just stopped or paused.
        assertEquals(State.END, player.getState());
        assertEquals(Color.BLACK, button(R.id.bt10).getCurrentTextColor());
    }

    @Test
    public void anotherToneButtonSwitchesTone() throws Exception {
        soundScreen();
        click(R.id.bt10);
        ShadowMediaPlayer first = shadowOf(activity.player);
        click(R.id.bt22);
        // Switching tones releases the old player and starts a new one, not the same player with a
        // new source.
        assertEquals(State.END, first.getState());
        assertEquals(State.STARTED, shadowOf(activity.player).getState());
        assertEquals(tone("soundbtn22"), shadowOf(activity.player).getDataSource());
        assertEquals(Color.BLACK, button(R.id.bt10).getCurrentTextColor());
        assertEquals(Color.RED, button(R.id.bt22).getCurrentTextColor());
    }

    @Test
    public void lightSwitchesTorchOnAndOff() throws Exception {
        addCamera();
        soundScreen();
        click(R.id.btLight);
        assertTrue(torch());
        assertEquals(Color.RED, button(R.id.btLight).getCurrentTextColor());
        click(R.id.btLight);
        assertFalse(torch());
        assertEquals(Color.BLACK, button(R.id.btLight).getCurrentTextColor());

        // The torch goes off when the activity is destroyed with it on.
        click(R.id.btLight);
        // Destroying with the torch on must switch it off, so the torch is not left on after the
        // activity is gone.
        controller.pause().stop().destroy();
        assertFalse(torch());
    }

    @Test
    public void lightWithoutCameraKeepsColour() throws Exception {
        soundScreen();
        int colour = button(R.id.btLight).getCurrentTextColor();
        click(R.id.btLight);
        // With no camera registered the tap changes nothing visible, so the colour read before the
        // tap is expected after it.
        assertEquals(colour, button(R.id.btLight).getCurrentTextColor());
    }

    @Test
    public void shareOpensChooserWithStoreLink() throws Exception {
        startConsented();
        click(R.id.btShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Rat Repeller Sound", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Try Rat Repeller Sound. \nhttps://play.google.com/store/apps/details?id=setget.ratrep",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aboutShowsFrequencies() throws Exception {
        startConsented();
        click(R.id.btSobre);
        ShadowAlertDialog about = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("About", about.getTitle().toString());
        assertEquals("Rat Repeller Sound using different frequencies.\n\n10 KHZ\n12 KHZ\n15 KHZ\n17 KHZ\n19 KHZ\n22 KHZ",
                about.getMessage().toString());
    }

    @Test
    public void closeStopsToneAndCloses() throws Exception {
        soundScreen();
        click(R.id.bt15);
        ShadowMediaPlayer player = shadowOf(activity.player);
        // The sound screen has no close button: the tone goes on when the menu is back.
        activity.showMenu();
        click(R.id.btFechar);
        assertEquals(State.END, player.getState());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnMenuCloses() throws Exception {
        startConsented();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnSoundScreenStopsToneAndTorchThenInterstitialOnceThenMenu() throws Exception {
        addCamera();
        soundScreen();
        click(R.id.bt17);
        click(R.id.btLight);
        ShadowMediaPlayer player = shadowOf(activity.player);

        activity.onBackPressed();
        // Back first shows the loading screen; the idle then runs the interstitial, which the stub
        // opens and closes at once, and brings the menu back.
        assertTrue(loadingShown());
        idle(0);
        assertEquals(State.END, player.getState());
        assertFalse(torch());
        // False after the first back shows the interstitial is used once; the second back below
        // goes to the menu without finishing the activity.
        assertFalse(activity.showAdOnStart);
        assertTrue(menuShown());

        click(R.id.btStart);
        activity.onBackPressed();
        idle(0);
        assertTrue(menuShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openingBannerStopsTone() throws Exception {
        soundScreen();
        click(R.id.bt19);
        ShadowMediaPlayer player = shadowOf(activity.player);
        ((ViewGroup) activity.findViewById(R.id.adMob)).getChildAt(0).performClick();
        assertEquals(State.END, player.getState());
    }
}
