/*
 * Routes runtime-permission results for a Charge fragment by request code. Code 101 calls
 * requestCameraSuccess when granted and requestCameraFailed when denied, and any other code does
 * nothing. rationale is empty and needShowRationale returns false for every code, so no rationale
 * step ever runs.
 */
package com.torrerex.hnem.electric.fragment;

import com.zhy.m.permission.PermissionProxy;

public class Charge$$PermissionProxy implements PermissionProxy<Charge> {

    @Override
    public void grant(Charge source, int requestCode) {
        switch (requestCode) {
            case 101:
                source.requestCameraSuccess();
                break;
        }
    }

    @Override
    public void denied(Charge source, int requestCode) {
        switch (requestCode) {
            case 101:
                source.requestCameraFailed();
                break;
        }
    }

    @Override
    public void rationale(Charge source, int requestCode) {

    }

    @Override
    public boolean needShowRationale(int requestCode) {
        return false;
    }
}
