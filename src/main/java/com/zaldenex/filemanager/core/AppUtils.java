/*
 * Static helpers that share no state. They convert dp to pixels and read screen sizes in dp, check
 * whether an intent resolves to an activity, and format percentages and dates. They also search
 * for a free local port by test-binding random ports, build snackbars, check dotted version
 * strings, show dialogs with optional replacement, and clear WebView cookies by platform level.
 * The only dependency between them is findFreePort calling isPortAvailable.
 */
package com.zaldenex.filemanager.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.TextView;

import com.zaldenex.filemanager.compat.ApiLevel;
import com.zaldenex.filemanager.compat.DocumentAccess;
import com.socialnmobile.commons.reporter.CrashReporter;
import com.vkkarthiapp.filemanager.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class AppUtils {

    /**
     * The result is truncated toward zero, so at density 1.5, 10 dp gives 15 px and 3 dp gives 4
     * (from 4.5).
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)(dp * displayMetrics.density);
    }

    /**
     * Only activities that match MATCH_DEFAULT_ONLY count, so handlers lacking the default
     * category are ignored.
     */
    public static boolean hasActivityFor(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list != null && list.size() > 0;
    }

    /**
     * A negative value means unknown and renders as "--%"; for example, 42 gives "42%".
     */
    public static String formatPercent(int percent) {
        if (percent < 0) {
            return "--%";
        } else {
            String p = String.valueOf(percent);
            return String.format("%s%%", p);
        }
    }

    /**
     * Tries up to 1000 random ports in 1025..8998, then up to 1000 in 10000..29999. If none can be
     * bound, it reports the last port tried and returns 33333 without checking it.
     */
    public static int findFreePort() {
        int port = 0;
        Random rand = new Random();
        for (int i = 0; i < 1000; i++) {
            port = rand.nextInt(7974) + 1025;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        for (int i = 0; i < 1000; i++) {
            port = rand.nextInt(20000) + 10000;
            if (isPortAvailable(port)) {
                return port;
            }
        }
        CrashReporter.getInstance().newEvent().setMessage("NO AVAILABLE PORT")
                .setDetail((Object) ("port=" + port)).send();
        return 33333;
    }

    public static boolean isPortAvailable(int port) {
        // Only 1026..65535 pass, so a draw of 1025 from the first range is always rejected.
        if (port >= 65536 || port <= 1025) {
            return false;
        }
        ServerSocket ss = null;
        try {
            // A successful bind shows the port is free; the finally block closes the socket so the
            // caller can bind it again.
            ss = new ServerSocket(port);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * yellowActionText is a string resource id for the action label. listener must be non-null,
     * because a tap anywhere on the snackbar calls it directly.
     */
    public static Snackbar makeSnackbar(View view, CharSequence text, int duration,
            int yellowActionText, final View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.setActionTextColor(Color.YELLOW);
        snackbar.setAction(yellowActionText, listener);
        // Clicking anywhere on the snackbar runs the action and dismisses it
        snackbar.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                snackbar.dismiss();
            }
        });
        // Lets the message wrap to four lines before it is cut off.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setMaxLines(4);
        return snackbar;
    }

    public static boolean isVersionString(String v) {
        if (!Character.isDigit(v.charAt(0))) {
            return false;
        }
        int len = v.length();
        char[] cs = v.toCharArray();
        int dots = 0;
        int index = 0;
        while (index < len) {
            int nextIndex = index + 1;
            if (!Character.isDigit(cs[index])) {
                return false;
            }
            if (nextIndex == len && dots == 3) {
                return true;
            }
            if (nextIndex < len && cs[nextIndex] == '.') {
                index = nextIndex + 1;
                dots++;
            } else {
                index = nextIndex;
            }
        }
        return false;
    }

    /**
     * The old fragment is removed and the dialog is added in one transaction, so an existing
     * dialog with the same tag is swapped out rather than duplicated.
     */
    public static void showFragment(FragmentManager manager, DialogFragment dialog,
                              String tag, boolean remove) {
        FragmentTransaction transaction = manager.beginTransaction();
        if (remove) {
            Fragment d = manager.findFragmentByTag(tag);
            if (d != null) {
                transaction.remove(d);
            }
        }

        dialog.show(transaction, tag);
    }

    /**
     * On Lollipop and later, the callback is passed to DocumentAccess.removeAllCookies. On older
     * versions, or if that call throws, the callback gets null rather than a result.
     */
    public static void clearCookies(ValueCallback<Boolean> callback) {
        if (ApiLevel.isLollipopOrLater()) {
            try {
                DocumentAccess.removeAllCookies(callback);
            } catch (AndroidRuntimeException e) {
                if (callback != null) {
                    callback.onReceiveValue(null);
                }
            }
        } else {
            try {
                // Failures of the older synchronous call are ignored, and the callback is still
                // notified.
                CookieManager.getInstance().removeAllCookie();
            } catch (AndroidRuntimeException e) {
            }
            if (callback != null) {
                callback.onReceiveValue(null);
            }
        }
    }

    public static int getSmallestScreenWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * Divides raw pixels by density; for example, 1920 px at density 3.0 gives 640 dp.
     */
    public static int getScreenHeightDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (outMetrics.heightPixels / density);
    }

    /**
     * Same conversion as the height, applied to widthPixels.
     */
    public static int getScreenWidthDp(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = activity.getResources().getDisplayMetrics().density;
        return (int)(outMetrics.widthPixels / density);
    }

    /**
     * Uses the device's configured date format. If reading it throws SecurityException, it falls
     * back to a numeric date with the year from DateUtils.
     */
    public static String formatDate(Context context, long time) {
        java.text.DateFormat format = null;
        try {
            format = android.text.format.DateFormat.getDateFormat(context);
        } catch (SecurityException e) {}
        if (format == null) {
            return DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
        }
        return format.format(new Date(time));
    }

}
