/*
 * Routes permission results for AboutActivity by request code. Code 1001 calls
 * requestContactSuccess when granted and requestContactFailed when denied. Any other code is
 * ignored. Rationale is never requested, because needShowRationale always returns false.
 */
package com.torrerex.hnem.electric.activity;

import com.zhy.m.permission.PermissionProxy;

public class AboutActivity$$PermissionProxy implements PermissionProxy<AboutActivity> {
    @Override
    public void grant(AboutActivity source, int requestCode) {
        switch (requestCode) {
            // 1001 must match MY_PERMISSIONS_REQUEST_STORAGE in AboutActivity.
            case 1001:
                source.requestContactSuccess();
                break;
        }
    }

    @Override
    public void denied(AboutActivity source, int requestCode) {
        switch (requestCode) {
            case 1001:
                source.requestContactFailed();
                break;
        }
    }

    @Override
    public void rationale(AboutActivity source, int requestCode) {

    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }
}
