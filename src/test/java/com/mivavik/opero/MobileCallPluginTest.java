/*
 * Drives the OperoMobileCall plugin through AppHost as the web page would, covering the permission
 * prompt, input checks, tracked call stages and the completed-call record. The helpers build
 * options JSON, reduce a reply to "placed" or its error message, and finish a pending prompt. They
 * also simulate the phone by moving the main looper clock forward and then broadcasting a call
 * state. Each test starts from a fresh launch, and the tracking rules are checked against the time
 * that passes between phone() calls.
 */
package com.mivavik.opero;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.class, instrumentedPackages = "com.mivavik.opero")
public class MobileCallPluginTest {
    /**
     * The spaces and dash in this number are dropped when dialed, giving +442079460000.
     */
    private static final String PHONE = options("c-7", "sara", "+44 20 7946-0000");
    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch();
    }

    private static String options(String customerId, String member, String phone) {
        return "{\"customerId\":\"" + customerId + "\",\"member\":\"" + member + "\",\"phone\":\"" + phone + "\"}";
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
    }

    private String dial(String options) throws Exception {
        return outcome(AppHost.call(activity, "dial", options));
    }

    private static String outcome(JSObject answer) throws Exception {
        return answer.getBoolean("success") ? "placed" : answer.getJSObject("error").getString("message");
    }

    private JSObject data(String method) throws Exception {
        return AppHost.call(activity, method, "{}").getJSObject("data");
    }

    private String stage() throws Exception {
        return data("getTrackingStatus").getString("stage");
    }

    private void phone(int seconds, String state) {
        // Time moves forward first, running anything that falls due, and the second idle delivers
        // the broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String answerPrompt(int result) throws Exception {
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        // Gives the same result to both entries of the open prompt.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {result, result});
        return outcome(AppHost.answer(activity));
    }

    @Test
    public void dialsOnceThePhonePermissionIsGranted() throws Exception {
        // Without permission, dial answers nothing yet and waits on the permission prompt.
        assertNull(AppHost.call(activity, "dial", PHONE));
        grant();
        // Permission is granted before the prompt is answered, so the check that follows it
        // passes.
        assertEquals("placed", answerPrompt(PERMISSION_GRANTED));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel", dial.getScheme());
        assertEquals("+442079460000", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void dialRejectsWhatItCannotTrack() throws Exception {
        assertNull(AppHost.call(activity, "dial", PHONE));
        assertEquals("Phone permission denied", answerPrompt(PERMISSION_DENIED));
        // Drops anything started so far, so the final check covers only the dials below.
        shadowOf(activity).clearNextStartedActivities();
        grant();
        assertEquals("Invalid customer or number", dial(options("", "sara", "0123456")));
        assertEquals("Invalid customer or number", dial(options("c-7", "", "0123456")));
        // With customer and member both present, the number "12-34" is still rejected.
        assertEquals("Invalid customer or number", dial(options("c-7", "sara", "12-34")));
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("Phone is already in use", dial(PHONE));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(activity.getApplication()).checkActivities(true);
        // No activity can handle the call intent, so dialing fails and the stage stays idle.
        assertEquals("Unable to place call", dial(PHONE));
        assertEquals("idle", stage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void followsTheCallThroughItsStages() throws Exception {
        grant();
        assertEquals("{\"stage\":\"idle\",\"lastState\":\"none\",\"hasPhonePermission\":true}",
            data("getTrackingStatus").toString());
        dial(PHONE);
        assertEquals("armed", stage());
        // OFFHOOK after a dial moves the stage from armed to offhook, and the IDLE that follows
        // marks the call completed.
        phone(5, "OFFHOOK");
        assertEquals("OFFHOOK", data("getTrackingStatus").getString("lastState"));
        assertEquals("offhook", stage());
        phone(120, "IDLE");
        assertEquals("completed", stage());
    }

    @Test
    public void reportsTheCompletedCallForADay() throws Exception {
        grant();
        dial(PHONE);
        phone(3, "OFFHOOK");
        phone(120, "IDLE");
        long endedAt = ShadowSystem.currentTimeMillis();
        JSObject done = data("getCompleted");
        assertEquals("c-7 sara 36 120 " + endedAt, done.getString("customerId") + " " + done.getString("member") + " "
            + done.getString("callId").length() + " " + done.get("durationSeconds") + " " + done.get("endedAt"));
        // A record that is still awaiting sync blocks new dials.
        assertEquals("Previous call is awaiting sync", dial(PHONE));
        // After 24 hours the record is dropped, the stage still reads completed, and dialing works
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(24));
        assertEquals(0, data("getCompleted").length());
        assertEquals("completed", stage());

        assertEquals("placed", dial(PHONE));
        phone(1, "OFFHOOK");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Only 300 ms pass between OFFHOOK and IDLE, yet durationSeconds reports 1 rather than 0.
        phone(0, "IDLE");
        assertEquals(1, data("getCompleted").getInt("durationSeconds"));
    }

    @Test
    public void tracksOnlyTheOutgoingCallItArmed() throws Exception {
        grant();
        dial(PHONE);
        phone(5, "IDLE");
        assertEquals("armed", stage());
        // After RINGING, the following OFFHOOK is not tracked and the stage falls back to idle.
        phone(1, "RINGING");
        phone(1, "OFFHOOK");
        assertEquals("idle", stage());

        dial(PHONE);
        // By 31 seconds after a dial the arming has lapsed, whether the next state is OFFHOOK or
        // IDLE.
        phone(31, "OFFHOOK");
        assertEquals("idle", stage());
        dial(PHONE);
        phone(31, "IDLE");
        assertEquals("idle", stage());

        dial(PHONE);
        phone(1, "OFFHOOK");
        // A call lasting four hours and one second is discarded, leaving no completed stage and no
        // record.
        phone(4 * 60 * 60 + 1, "IDLE");
        assertEquals("idle", stage());
        assertEquals(0, data("getCompleted").length());
    }

    @Test
    public void clearsOnlyWhenNoCallIsArmed() throws Exception {
        grant();
        dial(PHONE);
        // Clearing while a call is armed leaves the armed call in place.
        data("clearCompleted");
        assertEquals("armed", stage());
        phone(1, "OFFHOOK");
        phone(30, "IDLE");
        // Once the call has completed, clearing removes the record, so the next dial is placed
        // rather than refused as awaiting sync.
        data("clearCompleted");
        assertEquals("placed", dial(PHONE));
    }
}
