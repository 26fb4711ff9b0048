/*
 * Stand-in for the MPermissions helper (com.zhy.m.permission.MPermissions). Target is an Activity
 * or a support Fragment; its results go to the class <target class>$$PermissionProxy.
 * All permissions already granted: grant at once. Otherwise the system is asked, and the target's
 * onRequestPermissionsResult forwards to onRequestPermissionsResult here: grant if all were
 * granted, else denied. If the proxy wants a rationale and the system would show one, rationale
 * is called instead of asking.
 */
package com.zhy.m.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

public class MPermissions {

    public static void requestPermissions(Object target, int requestCode, String... permissions) {
        Activity activity = target instanceof Fragment ? ((Fragment) target).getActivity() : (Activity) target;
        boolean granted = true;
        boolean showRationale = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        PermissionProxy<Object> proxy = findProxy(target);
        if (granted) {
            proxy.grant(target, requestCode);
        } else if (showRationale && proxy.needShowRationale(requestCode)) {
            proxy.rationale(target, requestCode);
        } else if (target instanceof Fragment) {
            ((Fragment) target).requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void onRequestPermissionsResult(Object target, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        PermissionProxy<Object> proxy = findProxy(target);
        if (granted) {
            proxy.grant(target, requestCode);
        } else {
            proxy.denied(target, requestCode);
        }
    }

    @SuppressWarnings("unchecked")
    private static PermissionProxy<Object> findProxy(Object target) {
        try {
            return (PermissionProxy<Object>) Class.forName(target.getClass().getName() + "$$PermissionProxy").getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("no PermissionProxy for " + target.getClass().getName(), e);
        }
    }
}
