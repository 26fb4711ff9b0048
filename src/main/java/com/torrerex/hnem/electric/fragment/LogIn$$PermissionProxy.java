/*
 * Routes permission results for the LogIn fragment. Code 101 calls requestContactSuccess when
 * granted and requestContactFailed when denied, and no rationale is ever asked for.
 */
package com.torrerex.hnem.electric.fragment;

import com.zhy.m.permission.PermissionProxy;

public class LogIn$$PermissionProxy implements PermissionProxy<LogIn>
{

    @Override
    public void grant(LogIn source, int requestCode)
    {
        // 101 matches LogIn.MY_PERMISSIONS_REQUEST_STORAGE; any other code falls to default and
        // does nothing.
        switch (requestCode)
        {
            case 101:
                source.requestContactSuccess();
                break;
            default:
                break;
        }
    }


    @Override
    public void denied(LogIn source, int requestCode)
    {
        switch (requestCode)
        {
            case 101:
                source.requestContactFailed();
                break;
            default:
                break;
        }
    }

    @Override
    public void rationale(LogIn source, int requestCode)
    {
    }

    @Override
    public boolean needShowRationale(int requestCode)
    {
        return false;
    }

}
