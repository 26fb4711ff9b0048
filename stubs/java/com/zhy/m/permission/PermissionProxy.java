// Stand-in for the MPermissions helper (com.zhy.m.permission): routes a request code to the target's
// annotated methods; implemented by the app's <target class>$$PermissionProxy classes.
package com.zhy.m.permission;

public interface PermissionProxy<T> {
    void grant(T source, int requestCode);

    void denied(T source, int requestCode);

    void rationale(T source, int requestCode);

    boolean needShowRationale(int requestCode);
}
