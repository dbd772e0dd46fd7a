/*
 * Receives one request's permission names and grant results, index for index.
 */
package plugin;

public interface PermissionCallback {
    void onResult(String[] grantedPermissions, int[] results);
}
