/*
 * Exposes call tracking to the web app as the OperoMobileCall plugin. dial validates the request,
 * stores the customer, member, a fresh call id and an arm time in a preferences file, then places
 * the call. MobileCallStateReceiver updates that file from phone-state broadcasts. The web side
 * polls getTrackingStatus and getCompleted, then calls clearCompleted once the result is synced,
 * which frees dial for the next call.
 */
package com.mivavik.opero;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.UUID;

@CapacitorPlugin(
    name = "OperoMobileCall",
    permissions = {
        @Permission(alias = "phone", strings = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
        })
    }
)
public class MobileCallPlugin extends Plugin {
    @PluginMethod
    public void dial(PluginCall call) {
        // Both phone permissions are needed; otherwise the call resumes in afterPhonePermissions
        // after the prompt.
        if (!hasRequiredPermissions()) {
            requestAllPermissions(call, "afterPhonePermissions");
            return;
        }
        startDial(call);
    }

    @PermissionCallback
    private void afterPhonePermissions(PluginCall call) {
        if (!hasRequiredPermissions()) {
            call.reject("Phone permission denied");
            return;
        }
        startDial(call);
    }

    private void startDial(PluginCall call) {
        String customerId = call.getString("customerId", "");
        String member = call.getString("member", "");
        // Everything except digits and plus signs is stripped, then an optional leading plus and 5
        // to 16 digits are required: "+1 (555) 123-4567" becomes "+15551234567" and passes, while
        // "12+34" fails.
        String phone = call.getString("phone", "").replaceAll("[^0-9+]", "");
        if (customerId.isEmpty() || member.isEmpty() || !phone.matches("\\+?[0-9]{5,16}")) {
            call.reject("Invalid customer or number");
            return;
        }
        TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Another call's broadcasts would be mistaken for this one, so a busy line is refused.
        if (manager == null || manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            call.reject("Phone is already in use");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(MobileCallStateReceiver.PREFS, Context.MODE_PRIVATE);
        // A finished call under a day old blocks dialing until clearCompleted; an older one is
        // wiped by the removals below.
        if (prefs.getLong("durationMillis", 0) > 0
            && System.currentTimeMillis() - prefs.getLong("endedAt", 0) < DateUtils.DAY_IN_MILLIS) {
            call.reject("Previous call is awaiting sync");
            return;
        }
        // commit writes synchronously so the receiver sees armedElapsed by the dialer's first
        // broadcast; removing old start, duration and state keeps a stale call from being
        // reported.
        prefs.edit()
            .putString("customerId", customerId)
            .putString("member", member)
            .putString("callId", UUID.randomUUID().toString())
            .putLong("armedElapsed", SystemClock.elapsedRealtime())
            .remove("startedElapsed")
            .remove("durationMillis")
            .remove("endedAt")
            .remove("lastState")
            .commit();
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phone, null));
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException | SecurityException error) {
            // Clearing the file disarms tracking, so the receiver ignores later broadcasts.
            prefs.edit().clear().apply();
            call.reject("Unable to place call");
        }
    }

    @PluginMethod
    public void getCompleted(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(MobileCallStateReceiver.PREFS, Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        long duration = prefs.getLong("durationMillis", 0);
        long endedAt = prefs.getLong("endedAt", 0);
        // Without a duration that ended under a day ago by wall clock, an empty object is
        // returned.
        if (duration > 0 && endedAt > 0 && System.currentTimeMillis() - endedAt < DateUtils.DAY_IN_MILLIS) {
            result.put("customerId", prefs.getString("customerId", ""));
            result.put("member", prefs.getString("member", ""));
            result.put("callId", prefs.getString("callId", ""));
            // Rounds to whole seconds, never below one: 400 ms gives 1, 61,600 ms gives 62.
            result.put("durationSeconds", Math.max(1L, Math.round(duration / 1000.0)));
            result.put("endedAt", endedAt);
        }
        call.resolve(result);
    }

    @PluginMethod
    public void getTrackingStatus(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(MobileCallStateReceiver.PREFS, Context.MODE_PRIVATE);
        JSObject result = new JSObject();
        String stage = "idle";
        // The receiver removes the arm and start times when a call ends, so a stored duration
        // alone marks completion.
        if (prefs.getLong("durationMillis", 0) > 0) {
            stage = "completed";
        } else if (prefs.getLong("startedElapsed", 0) > 0) {
            stage = "offhook";
        } else if (prefs.getLong("armedElapsed", 0) > 0) {
            stage = "armed";
        }
        result.put("stage", stage);
        result.put("lastState", prefs.getString("lastState", "none"));
        result.put("hasPhonePermission", hasRequiredPermissions());
        call.resolve(result);
    }

    @PluginMethod
    public void clearCompleted(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(MobileCallStateReceiver.PREFS, Context.MODE_PRIVATE);
        // Skipped while a call is armed, so an in-progress call keeps its tracking state.
        if (prefs.getLong("armedElapsed", 0) == 0) {
            prefs.edit().clear().apply();
        }
        call.resolve();
    }
}
