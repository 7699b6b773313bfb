// Stand-in for a Toasty-style toast helper: every kind gives a plain Toast with the text.
package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * The withIcon flag is ignored everywhere, so no icon or colour is ever applied, and each method
 * returns the toast without showing it, leaving show() to the caller.
 */
public class ToastUtil {

    public static Toast makeText(Context context, CharSequence text, int duration, boolean withIcon) {
        return Toast.makeText(context, text, duration);
    }

    public static Toast success(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration, withIcon);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return success(context, text, duration, true);
    }

    public static Toast error(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration, withIcon);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return error(context, text, duration, true);
    }

    public static Toast info(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration, withIcon);
    }

    public static Toast normal(Context context, CharSequence text) {
        return makeText(context, text, Toast.LENGTH_SHORT, false);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration, withIcon);
    }

    public static Toast makeToast(Context context, CharSequence text, int duration) {
        return makeToast(context, text, duration, false);
    }

    public static Toast makeErrorToast(Context context, CharSequence text, int duration, boolean withIcon) {
        return makeText(context, text, duration, withIcon);
    }
}
