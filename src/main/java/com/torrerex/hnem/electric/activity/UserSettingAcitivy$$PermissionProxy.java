/*
 * Routes the outcome of permission request code 5 to UserSettingAcitivy: a grant calls
 * requestCameraSuccess, a denial calls requestCameraFailed, and any other code does nothing.
 */
package com.torrerex.hnem.electric.activity;

import com.zhy.m.permission.PermissionProxy;

public class UserSettingAcitivy$$PermissionProxy implements PermissionProxy<UserSettingAcitivy> {
    @Override
    public void denied(UserSettingAcitivy source, int requestCode) {
        switch (requestCode) {
            case 5:
                source.requestCameraFailed();
                break;
        }
    }

    @Override
    public void grant(UserSettingAcitivy source, int requestCode) {
        switch (requestCode) {
            case 5:
                source.requestCameraSuccess();
                break;
        }
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        // No rationale is ever requested, so rationale is never reached and is left empty.
        return false;
    }

    @Override
    public void rationale(UserSettingAcitivy source, int requestCode) {

    }
}
