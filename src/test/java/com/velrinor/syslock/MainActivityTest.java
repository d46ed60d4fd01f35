/*
 * Drives MainActivity under Robolectric against a device whose state is kept as files in
 * DEVICE_DIR: vbmeta holds the verity word, su-denied makes su refuse, and reboots records a
 * reboot. Each test writes the files it needs, launches, and clicks the switch or a dialog button.
 * It then idles the main looper until the worker threads' results show up. The checks cover the
 * views, the device files, dialogs, toasts and started intents.
 */
package com.velrinor.syslock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the real screen against the stand-in device in stubs/bin, whose state lies in DEVICE_DIR.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * DEVICE_DIR must be set, since new File(null) throws and every test would then fail while the
     * class is being built.
     */
    private final File device = new File(System.getenv("DEVICE_DIR"));
    private MainActivity activity;

    @Before
    public void clearDevice() throws Exception {
        device.mkdirs();
        // Deleting the three files gives each test a device with no vbmeta, su granted and no
        // reboot recorded, whatever the earlier tests left behind.
        for (String name : new String[] {"vbmeta", "su-denied", "reboots"})
            new File(device, name).delete();
        // The padded model lets the launch test check that all whitespace is removed: " Pixel 3 XL
        // " is shown as "Pixel3XL".
        ShadowBuild.setModel(" Pixel 3 XL ");
    }

    private void setVbmeta(String state) throws Exception {
        // The word is written with a newline; deviceFile trims it, so reading it back gives the
        // bare word.
        Files.write(new File(device, "vbmeta").toPath(), (state + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private String deviceFile(String name) throws Exception {
        File file = new File(device, name);
        // Null means the file is absent, for example reboots before any reboot has run.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim() : null;
    }

    /** Idles the main looper until the worker threads' posts have made the condition true. */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // The first idle runs posts that are already queued, so a condition that is already met
        // costs no sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Fails with "timed out" once the ten-second deadline passes instead of looping
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping gives the worker threads time to finish and post before the looper is idled
            // again.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private Switch lockSwitch() {
        return (Switch)activity.findViewById(R.id.switch_lock);
    }

    /** Launches the manifest's launcher activity and waits until the lock state is painted. */
    private void launch() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.velrinor.syslock");
        // Proves the manifest names MainActivity as the launcher, not merely that the class
        // exists.
        assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
        activity = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // tv_state can still be empty right after setup, so launch waits until it has text.
        waitFor(() -> !text(R.id.tv_state).isEmpty());
    }

    /** Waits for a dialog, the framework's or the support library's, newer than the given one. */
    private Dialog nextDialog(Dialog previous) throws Exception {
        // Comparing with previous skips the dialog that was already handled; null accepts any
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks a dialog button; the dialog hands the click to its listener through the main looper. */
    private static void click(Dialog dialog, int button) {
        // button1 is an AlertDialog's positive button and button2 its negative one.
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private void assertShowsState(boolean locked) {
        assertEquals(locked, lockSwitch().isChecked());
        assertEquals(activity.getString(locked ? R.string.main_state_lock_locked : R.string.main_state_lock_unlocked),
                text(R.id.tv_state));
        // The two accents swap roles: locked paints colorAccent1 behind the screen and colorAccent
        // on the text and menu icon, and unlocked does the reverse.
        int background = color(locked ? R.color.colorAccent1 : R.color.colorAccent);
        int foreground = color(locked ? R.color.colorAccent : R.color.colorAccent1);
        assertEquals(background, ((ColorDrawable)activity.findViewById(R.id.v_bg).getBackground()).getColor());
        assertEquals(foreground, ((TextView)activity.findViewById(R.id.tv_state)).getCurrentTextColor());
        // The icon colour is read from its image tint list, so it must be applied as an image
        // tint.
        assertEquals(foreground, ((ImageView)activity.findViewById(R.id.btn_menu)).getImageTintList().getDefaultColor());
    }

    @Test
    public void launchShowsModelAndLockState() throws Exception {
        setVbmeta("enabled");
        launch();
        // After launch the app must hold the application context in App.appContext.
        assertSame(RuntimeEnvironment.getApplication(), App.appContext);
        assertEquals("Pixel3XL", text(R.id.tv_model));
        assertEquals("v1.0", text(R.id.tv_version));
        assertEquals(View.GONE, activity.findViewById(R.id.mlv_load).getVisibility());
        assertShowsState(true);

        // Relaunching after changing vbmeta shows that the state is read again on each launch.
        setVbmeta("disabled");
        launch();
        assertShowsState(false);
    }

    @Test
    public void lockEnablesVerityAndPromptsReboot() throws Exception {
        setVbmeta("disabled");
        launch();
        lockSwitch().performClick();
        // Just after the click, before the worker finishes, the switch is disabled and the spinner
        // is visible.
        assertFalse(lockSwitch().isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mlv_load).getVisibility());

        // The reboot prompt and the repaint can arrive in either order, so each is awaited on its
        // own.
        Dialog prompt = nextDialog(null);
        waitFor(() -> lockSwitch().isEnabled() && text(R.id.tv_state).equals(activity.getString(R.string.main_state_lock_locked)));
        assertEquals("enabled", deviceFile("vbmeta"));
        assertEquals(View.GONE, activity.findViewById(R.id.mlv_load).getVisibility());
        assertTrue(message(prompt).startsWith("已成功上锁"));
        assertShowsState(true);

        // 稍后重启 only closes the prompt.
        click(prompt, android.R.id.button2);
        // reboots stays absent, so no reboot command ran.
        assertEquals(null, deviceFile("reboots"));
    }

    @Test
    public void lockFailureRestoresSwitchAndShowsMessage() throws Exception {
        launch(); // no vbmeta: the device has no verified boot
        lockSwitch().performClick();
        // The failure reaches the user as a Toast that carries the command's output.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no verified boot"));
        assertFalse(lockSwitch().isChecked());
        assertTrue(lockSwitch().isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.mlv_load).getVisibility());
        // No dialog appears at all, because the reboot prompt follows only a success.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void unlockAsksFirstAndDisablesVerityOnConfirm() throws Exception {
        setVbmeta("enabled");
        launch();

        lockSwitch().performClick();
        Dialog confirm = nextDialog(null);
        // Until the user confirms, the switch stays checked and nothing runs.
        assertTrue(lockSwitch().isChecked());
        click(confirm, android.R.id.button2); // 取消
        assertEquals("enabled", deviceFile("vbmeta"));
        assertTrue(lockSwitch().isChecked());
        // Cancelling opens no further dialog, so there is no reboot prompt.
        assertSame(confirm, ShadowDialog.getLatestDialog());

        lockSwitch().performClick();
        // Passing the old dialog makes the wait skip it and catch the new confirmation.
        confirm = nextDialog(confirm);
        click(confirm, android.R.id.button1); // 确定
        Dialog prompt = nextDialog(confirm);
        waitFor(() -> text(R.id.tv_state).equals(activity.getString(R.string.main_state_lock_unlocked)));
        assertEquals("disabled", deviceFile("vbmeta"));
        assertTrue(message(prompt).startsWith("已成功解锁"));
        assertTrue(lockSwitch().isEnabled());
        assertShowsState(false);
    }

    @Test
    public void withoutRootTheSwitchGoesBackAndSearchOpensBrowser() throws Exception {
        setVbmeta("disabled");
        // With su refusing, the root check fails before avbctl is ever run.
        new File(device, "su-denied").createNewFile();
        launch();

        lockSwitch().performClick();
        Dialog noRoot = nextDialog(null);
        // The switch springs back unchecked and vbmeta is left untouched.
        assertFalse(lockSwitch().isChecked());
        assertEquals("disabled", deviceFile("vbmeta"));

        // The no-root dialog's negative button starts a browser search built from the trimmed
        // model name.
        click(noRoot, android.R.id.button2);
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://m.baidu.com/s?word=Pixel3XL root", browse.getDataString());
    }

    @Test
    public void rebootNowRunsRebootAsRoot() throws Exception {
        setVbmeta("disabled");
        launch();
        lockSwitch().performClick();
        Dialog prompt = nextDialog(null);
        // The positive button reboots at once, and the device records the command in reboots.
        click(prompt, android.R.id.button1); // 立即重启
        assertEquals("reboot", deviceFile("reboots"));
    }

    @Test
    public void menuAboutOpensAboutScreen() throws Exception {
        launch();
        activity.findViewById(R.id.btn_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("关于", menu.getMenu().getItem(0).getTitle().toString());
        // Item id 0 with no flags fires the About entry.
        menu.getMenu().performIdentifierAction(0, 0);

        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Resolving the intent proves that AboutActivity is declared in the manifest.
        assertNotNull(activity.getPackageManager().resolveActivity(about, 0));
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // innerText gathers the text of every view under the content root.
        String shown = shadowOf((View)screen.findViewById(android.R.id.content)).innerText();
        assertTrue(shown, shown.contains("SysLock") && shown.contains("v1.0") && shown.contains("dm-verity"));
    }
}
