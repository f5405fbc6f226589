/*
 * Static native entry points that receive permission results as semicolon-terminated name lists.
 */
package org.qtproject.qt5.android.bindings;

class PMPermissionsNotifier {
    public static native void permissionsGranted(String permissions);
    public static native void permissionsDenied(String permissions);
}
