// Stand-in for the support library's PermissionChecker and its self-permission check.
package android.support.v4.content;

import android.content.Context;

public class PermissionChecker {

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
