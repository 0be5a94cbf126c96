/*
 * Robolectric tests of PermissionCompatActivity's request flow, driven through MainActivity. Each
 * test calls requestPermissions with a Recorder, then plays the system's part. It grants or denies
 * in the shadow application, sets rationale flags, clicks dialog buttons and feeds
 * onRequestPermissionsResult. The asserts pin the order of callback calls, which dialog appears
 * with which rows, the request code built from one bit per permission group, and the
 * PERMISSION_TABLE flag left for a requested permission. The last tests cover the settings intent
 * and the references released when the activity is destroyed.
 */
package com.renvozo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gestureboost.GestureBoostManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.renvozo.gridpuzzle.MainActivity;
import com.renvozo.gridpuzzle.R;
import com.renvozo.widgets.PermissionCallback;
import com.renvozo.widgets.PermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionCompatActivityTest {

    /**
     * Records each callback call as "kind [permissions]" in call order, so tests compare whole
     * sequences; showSettings and finish are what the two boolean hooks return.
     */
    static class Recorder extends PermissionCallback {
        final List<String> calls = new ArrayList<>();
        boolean showSettings = true;
        boolean finish;

        @Override
        public void onPermissionsGranted(String[] permissions) {
            calls.add("granted " + Arrays.toString(permissions));
        }

        @Override
        public void onPermissionsDenied(String[] permissions) {
            calls.add("denied " + Arrays.toString(permissions));
        }

        @Override
        public boolean onPermissionsNeverAskAgain(String[] permissions) {
            calls.add("never " + Arrays.toString(permissions));
            return showSettings;
        }

        @Override
        public void onPermissionsResult(String[] permissions, int[] grantResults) {
            calls.add("result " + Arrays.toString(permissions));
        }

        @Override
        public boolean shouldFinishActivity() {
            return finish;
        }
    }

    /** A screen whose own dialog replaces the rationale dialog. */
    public static class OwnDialogScreen extends MainActivity {
        Runnable retry;

        @Override
        protected Dialog buildDialog(Runnable retry, String... permissions) {
            // Keeps the retry the base activity hands over, so the test can run it as the dialog's
            // confirm would; the plain Dialog returned has no rows.
            this.retry = retry;
            return new Dialog(this);
        }
    }

    private ShadowApplication app;
    private ActivityController<MainActivity> controller;
    private MainActivity screen;
    /**
     * JUnit builds a fresh test instance per test, so every test starts with an empty Recorder.
     */
    private final Recorder callback = new Recorder();

    @Before
    public void openScreen() {
        app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // MainActivity asks for storage on create: granted, so it shows nothing.
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // setup runs create, start and resume, so MainActivity's own request has finished; with no
        // data URI on the intent, the grant starts no download.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen = controller.get();
        // From here storage counts as refused, so storage requests in the tests go through the
        // dialogs.
        app.denyPermissions(WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Sets what shouldShowRequestPermissionRationale answers for the permission.
     */
    private void rationale(String permission, boolean show) {
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
    }

    /**
     * Clicks confirm on the newest dialog and returns the last system request, or null if none was
     * made.
     */
    private PermissionsRequest confirmRationale() {
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_confirm).performClick();
        return shadowOf(screen).getLastRequestedPermission();
    }

    /**
     * Reads the row titles in display order.
     */
    private static List<String> rowTitles(Dialog dialog) {
        ViewGroup rows = (ViewGroup) dialog.findViewById(R.id.permission_rows);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.permission_title)).getText().toString());
        }
        return titles;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void allGrantedReportsAtOnceWithoutDialogOrRequest() {
        app.grantPermissions(CAMERA, RECORD_AUDIO);
        screen.requestPermissions(new String[]{CAMERA, RECORD_AUDIO}, callback);

        // Everything already granted: the callback fires inside requestPermissions, once, with the
        // whole array.
        assertEquals(Arrays.asList("granted [" + CAMERA + ", " + RECORD_AUDIO + "]"), callback.calls);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void groupsWithoutRationaleGoStraightToTheSystemAndReportItsResult() {
        String[] permissions = {READ_CALENDAR, READ_CONTACTS};
        screen.requestPermissions(permissions, callback);

        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Neither calendar nor contacts has a row, so the system request is made at once.
        assertNull(ShadowDialog.getLatestDialog());
        // One bit per group ORed together: calendar 256 and contacts 8 give 264.
        assertEquals(256 | 8, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        // The activity flags a requested permission in PERMISSION_TABLE when it hands the request
        // to the system.
        assertTrue(screen.getSharedPreferences("PERMISSION_TABLE", Context.MODE_PRIVATE).getBoolean(READ_CONTACTS, false));

        screen.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        // The raw result comes first, then denied with only the refused permission; calendar's
        // grant gets no call of its own.
        assertEquals(Arrays.asList("result [" + READ_CALENDAR + ", " + READ_CONTACTS + "]",
                "denied [" + READ_CONTACTS + "]"), callback.calls);

        callback.calls.clear();
        // The second round reuses the first request code; only the call at index 1 is checked, and
        // with both granted it names the whole array.
        screen.requestPermissions(permissions, callback);
        screen.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("granted [" + READ_CALENDAR + ", " + READ_CONTACTS + "]", callback.calls.get(1));
    }

    @Test
    public void rationaleDialogShowsARowPerGroupAndItsConfirmMakesTheRequest() {
        String[] permissions = {CAMERA, RECORD_AUDIO, READ_CONTACTS};
        screen.requestPermissions(permissions, callback);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Contacts has no row but is requested all the same.
        assertEquals(Arrays.asList("允许访问相机", "允许访问麦克风"), rowTitles(dialog));
        assertNull(shadowOf(screen).getLastRequestedPermission());

        PermissionsRequest request = confirmRationale();
        // Confirm dismisses the dialog before the system request is made.
        assertFalse(dialog.isShowing());
        // Camera 2, microphone 64 and contacts 8 give 74, and all three permissions are requested
        // together.
        assertEquals(2 | 64 | 8, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
        assertTrue(screen.getSharedPreferences("PERMISSION_TABLE", Context.MODE_PRIVATE).getBoolean(CAMERA, false));
    }

    @Test
    public void subclassDialogReplacesTheRationaleDialog() {
        OwnDialogScreen own = Robolectric.buildActivity(OwnDialogScreen.class).setup().get();
        own.requestPermissions(new String[]{CAMERA, RECORD_AUDIO}, callback);

        // The subclass dialog is shown instead of the rationale dialog; its retry makes the same
        // request, 2 | 64 = 66.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PermissionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        own.retry.run();
        assertEquals(66, shadowOf(own).getLastRequestedPermission().requestCode);
    }

    @Test
    public void askableRefusalRepromptsOnlyStorageAndCamera() {
        String[] permissions = {CAMERA, RECORD_AUDIO};
        screen.requestPermissions(permissions, callback);
        PermissionsRequest request = confirmRationale();
        // Set after the request, so the denial that follows still counts as askable.
        rationale(CAMERA, true);
        rationale(RECORD_AUDIO, true);
        screen.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // Only camera gets a re-prompt row, and the callback has seen only the raw result so far,
        // with no denied call.
        assertEquals(Arrays.asList("允许访问相机"), rowTitles(again));
        assertEquals(Arrays.asList("result [" + CAMERA + ", " + RECORD_AUDIO + "]"), callback.calls);

        callback.calls.clear();
        screen.requestPermissions(new String[]{RECORD_AUDIO}, callback);
        // Asked alone with rationale on, microphone goes through its dialog again, and this
        // refusal is reported as denied at index 1.
        request = confirmRationale();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PERMISSION_DENIED});
        assertEquals("denied [" + RECORD_AUDIO + "]", callback.calls.get(1));
    }

    @Test
    public void refusedForGoodShowsTheSettingsDialogWhoseButtonsOpenSettingsAndFinish() {
        String[] permissions = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        // Makes the settings dialog's buttons finish the activity.
        callback.finish = true;
        screen.requestPermissions(permissions, callback);
        PermissionsRequest request = confirmRationale();
        // "Don't ask again": refused, and no rationale any more.
        screen.onRequestPermissionsResult(request.requestCode, permissions, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});

        // A denial with no rationale counts as refused for good: index 1 is the never-ask hook
        // with both permissions, and the settings dialog's title and message are checked verbatim.
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("never [" + READ_EXTERNAL_STORAGE + ", " + WRITE_EXTERNAL_STORAGE + "]", callback.calls.get(1));
        assertEquals("权限申请", text(settings, R.id.alertTitle));
        assertEquals("请在设置中打开存储权限，否则无法保存文件。", text(settings, android.R.id.message));

        // Drops activities started earlier, so the next check sees only the settings intent.
        shadowOf(screen).clearNextStartedActivities();
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog buttons deliver their clicks through a main-looper message, so the looper is
        // drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storedFlagTellsAFirstRequestFromARefusalForGood() {
        // Never asked: no rationale either, but the rationale dialog comes first.
        screen.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, callback);
        assertEquals(Arrays.asList("允许访问存储"), rowTitles(ShadowDialog.getLatestDialog()));
        confirmRationale();

        // Asked before, still no rationale: refused for good, so no dialog until the callback says so.
        callback.showSettings = false;
        // Cleared so the null check below sees only dialogs shown after this point.
        ShadowDialog.reset();
        screen.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, callback);
        assertEquals(Arrays.asList("never [" + WRITE_EXTERNAL_STORAGE + "]"), callback.calls);
        assertNull(ShadowDialog.getLatestDialog());

        // When it does, "deny" leaves the screen open unless the callback asks to finish it.
        callback.showSettings = true;
        screen.requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, callback);
        // The negative button is clicked with finish left false: nothing is started and the
        // activity stays open.
        shadowOf(screen).clearNextStartedActivities();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openAppSettingsShowsThisAppsDetailsInANewTask() {
        // Static, so any context can open the settings.
        PermissionCompatActivity.openAppSettings(screen);

        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
        assertEquals("package:com.renvozo.gridpuzzle", intent.getDataString());
        // Started from a non-activity context this flag would be required, and the activity sets
        // it.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /**
     * Throws when its view is torn down, which happens when back pops it off the stack.
     */
    public static class FailingFragment extends Fragment {
        @Override
        public void onDestroyView() {
            throw new IllegalStateException("destroy failed");
        }
    }

    @Test
    public void teardownSurvivesBackFailuresAndReleasesHeldReferences() throws Exception {
        screen.getSupportFragmentManager().beginTransaction().add(new FailingFragment(), "failing")
                .addToBackStack(null).commit();
        screen.getSupportFragmentManager().executePendingTransactions();
        // The test fails here unless the activity contains the exception thrown while the back
        // stack is popped.
        screen.onBackPressed();

        // A second live activity whose decor view must survive the first one's teardown.
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        InputMethodManager imm = (InputMethodManager) screen.getSystemService(Context.INPUT_METHOD_SERVICE);
        // These private fields are set by reflection so the input method manager points at views
        // of both activities.
        Field served = InputMethodManager.class.getDeclaredField("mServedView");
        Field next = InputMethodManager.class.getDeclaredField("mNextServedView");
        served.setAccessible(true);
        next.setAccessible(true);
        served.set(imm, screen.getWindow().getDecorView());
        next.set(imm, other.getWindow().getDecorView());
        GestureBoostManager.hold(screen);

        // Full teardown runs onDestroy's cleanup.
        controller.pause().stop().destroy();

        // Only the reference to the destroyed screen's view is cleared; the other activity's view
        // stays, and the held context is released.
        assertNull(served.get(imm));
        assertSame(other.getWindow().getDecorView(), next.get(imm));
        assertNull(GestureBoostManager.held());
    }
}
