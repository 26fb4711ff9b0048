/*
 * Routes runtime-permission results for LoginActivity by request code. Code 1 calls
 * requestWriteStorageSuccess when the permission is granted and requestWriteStorageFailed when it
 * is denied. Every other code does nothing.
 */
package com.torrerex.hnem.electric.activity;

import com.zhy.m.permission.PermissionProxy;

public class LoginActivity$$PermissionProxy implements PermissionProxy<LoginActivity>{
    @Override
    public void grant(LoginActivity source, int requestCode) {
        switch (requestCode) {
            case 1:
                source.requestWriteStorageSuccess();
                break;
        }
    }
    @Override
    public void denied(LoginActivity source, int requestCode) {
        switch (requestCode) {
            case 1:
                source.requestWriteStorageFailed();
                break;
        }
    }
    @Override
    public void rationale(LoginActivity source, int requestCode) {
    }
    @Override
    public boolean needShowRationale(int requestCode) {
        // Returning false for every code means rationale is never reached.
        return false;
    }
}
