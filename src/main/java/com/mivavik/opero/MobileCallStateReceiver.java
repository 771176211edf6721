/*
 * Times calls placed by MobileCallPlugin.dial, acting only while one is armed. OFFHOOK within 30
 * seconds of arming records the start, the next IDLE stores the duration and wall-clock end, and
 * RINGING or a late OFFHOOK drops tracking. Armed at 10,000 ms, OFFHOOK at 15,000 ms and IDLE at
 * 75,000 ms stores 60,000 ms.
 */
package com.mivavik.opero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

public final class MobileCallStateReceiver extends BroadcastReceiver {
    static final String PREFS = "opero_verified_mobile_call";
    static final long ARM_WINDOW_MS = 30000L;
    static final long MAX_CALL_MS = 4 * 60 * 60 * 1000L;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long armedAt = prefs.getLong("armedElapsed", 0);
        if (armedAt == 0) return;
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        long now = SystemClock.elapsedRealtime();
        long startedAt = prefs.getLong("startedElapsed", 0);
        prefs.edit().putString("lastState", state == null ? "missing" : state).commit();
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            prefs.edit().remove("armedElapsed").remove("startedElapsed").commit();
            return;
        }
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) && startedAt == 0) {
            // elapsedRealtime restarts at boot, so an arm time above now predates a reboot and is
            // dropped.
            if (now < armedAt || now - armedAt > ARM_WINDOW_MS) {
                prefs.edit().remove("armedElapsed").commit();
            } else {
                prefs.edit().putLong("startedElapsed", now).commit();
            }
            return;
        }
        // An IDLE before OFFHOOK inside the window is ignored, keeping the call armed; a call over
        // four hours is cleared without a duration.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && (startedAt != 0 || now - armedAt > ARM_WINDOW_MS)) {
            SharedPreferences.Editor editor = prefs.edit().remove("armedElapsed").remove("startedElapsed");
            if (startedAt > 0 && now > startedAt) {
                long duration = now - startedAt;
                if (duration <= MAX_CALL_MS) {
                    editor.putLong("durationMillis", duration)
                        .putLong("endedAt", System.currentTimeMillis());
                }
            }
            editor.commit();
        }
    }
}
