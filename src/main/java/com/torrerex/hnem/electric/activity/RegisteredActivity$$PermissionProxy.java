/*
 * Routes permission results for RegisteredActivity by request code. For code 5 a grant calls
 * requestWriteStorageSuccess and a denial calls requestWriteStorageFailed; any other code does
 * nothing.
 */
package com.torrerex.hnem.electric.activity;

import com.zhy.m.permission.PermissionProxy;

public class RegisteredActivity$$PermissionProxy implements PermissionProxy<RegisteredActivity> {


    @Override
    public void grant(RegisteredActivity source, int requestCode) {
        // Case 5 must match MY_WRITE_STORAGE_REQUEST_CODE in the activity.
        switch (requestCode) {
            case 5:
                source.requestWriteStorageSuccess();
                break;
            default:
                break;
        }
    }

    @Override
    public void denied(RegisteredActivity source, int requestCode) {
        switch (requestCode) {
            case 5:
                source.requestWriteStorageFailed();
                break;
            default:
                break;
        }
    }

    /**
     * There is no rationale step, and needShowRationale below always answers false.
     */
    @Override
    public void rationale(RegisteredActivity source, int requestCode) {
    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }
}
