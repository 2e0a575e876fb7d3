/*
 * Static helpers that read SharedPreferences and apply them to an Activity or Context:
 * keep-screen-on, theme, per-counter timestamps, click sound and language. Language takes two
 * paths. applyLanguage maps the stored "lang" integer to a language code and calls setLocale,
 * which rewrites the resource configuration only below API 33. setAppLanguage and
 * getAppLanguageTags use LocaleManager on API 33 and above.
 */
package com.norriren.counterlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

class AppUtils {
    /**
     * Returns the per-app locales as a comma-separated tag string; needs API 33, where
     * LocaleManager first exists.
     */
    @TargetApi(33)
    static String getAppLanguageTags(Context context) {
        LocaleManager localeManager = context.getSystemService(LocaleManager.class);
        LocaleList locales = localeManager.getApplicationLocales();
        return locales.toLanguageTags();
    }

    static String saveTimestamp(SharedPreferences preferences, int boardNum, int counterNum) {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. No field is zero-padded, so minute 7 appears
        // as "7".
        String timeStamp = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" +
                cal.get(Calendar.DAY_OF_MONTH) + " " + cal.get(Calendar.HOUR_OF_DAY) + ":" +
                cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND);
        // The key joins both numbers, so board 1, counter 3 is stored under "date1,3". apply()
        // writes asynchronously, and the string is returned for immediate display.
        preferences.edit().putString("date" + boardNum + "," + counterNum, timeStamp).apply();
        return timeStamp;
    }

    /**
     * Both branches run so that turning the preference off also removes a flag set earlier on the
     * same window.
     */
    static void applyKeepScreenOn(Activity activity, SharedPreferences preferences) {
        if (preferences.getBoolean("keepScreenOn", false)) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Stored "lang" values map as 2 to Spanish, 1 to English and 0 to the system language; -1 or
     * anything else does nothing. The title is set after setLocale so it is loaded from resources
     * in the new locale.
     */
    @SuppressWarnings("ConstantConditions")
    static void applyLanguage(Activity activity, SharedPreferences preferences, int titleResId) {
        int langSetting = preferences.getInt("lang", -1);
        if (langSetting == 2) {
            setLocale(activity, "es");
            if (titleResId != -1) {
                activity.setTitle(titleResId);
            }
        } else if (langSetting == 1) {
            setLocale(activity, "en");
            if (titleResId != -1) {
                activity.setTitle(titleResId);
            }
        } else if (langSetting == 0) {
            // An empty code means the system language. The value is then reset to -1 with
            // commit(), which writes synchronously, so later calls skip this block.
            setLocale(activity, "");
            if (titleResId != -1) {
                activity.setTitle(titleResId);
            }
            //if system language was chosen earlier, remove setting
            preferences.edit().putInt("lang", -1).commit();
        }
    }

    /**
     * Does nothing on API 33 and above, where setAppLanguage handles language. An empty language
     * string means the device's default language.
     */
    static void setLocale(Activity activity, String language) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            //pre-Tiramisu way
            String systemLanguage = Locale.getDefault().getLanguage();
            Resources res = activity.getResources();
            // The update is skipped when the configuration already has the target language, for
            // example a request for "en" while the locale is already English.
            Configuration conf = res.getConfiguration();
            //only update when the requested language differs from the current one
            if ((!language.equals("") && !conf.locale.getLanguage().equals(language)) ||
                    (language.equals("") && !conf.locale.getLanguage().equals(systemLanguage))) {
                Locale locale;
                if (language.equals("")) {
                    locale = new Locale(systemLanguage);
                } else {
                    locale = new Locale(language);
                }
                // Configuration.setLocale exists from API 17; older versions assign the public
                // locale field directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    conf.setLocale(locale);
                } else {
                    conf.locale = locale;
                }
                // Strings read from these Resources after this call resolve in the new locale.
                res.updateConfiguration(conf, res.getDisplayMetrics());
            }
        }
    }

    /**
     * 1 selects English and 2 Spanish. Any other value sets an empty list, which returns the app
     * to the system locale.
     */
    @TargetApi(33)
    static void setAppLanguage(Context context, int language) {
        if (language == 1) {
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("en"));
        } else if (language == 2) {
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("es"));
        } else {
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.getEmptyLocaleList());
        }
    }

    /**
     * Applies the light theme only when the system is not in night mode and returns true when
     * dark. Call it before the Activity inflates its views so the theme takes effect.
     */
    static boolean applyTheme(SharedPreferences preferences, Context context) {
        boolean dark;
        if (!isDarkMode(context.getResources().getConfiguration())) {
            context.setTheme(R.style.AppThemeLight);
            dark = false;
        } else {
            dark = true;
        }
        return dark;
    }

    /**
     * Masks out the night bits of uiMode and compares them with UI_MODE_NIGHT_YES.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private static boolean isDarkMode(Configuration config) {
        return (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static void openStoreLink(Context context) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.storeLink)));
        // Checking for a handling activity first avoids the exception startActivity throws when
        // none exists; a toast is shown instead.
        if (browserIntent.resolveActivity(context.getPackageManager()) == null) {
            Toast.makeText(context, context.getString(R.string.linkError), Toast.LENGTH_SHORT).show();
        } else {
            context.startActivity(browserIntent);
        }
    }

    static void playClickSound(Context context, int volume) {
        if (volume > 0) {
            MediaPlayer mp = MediaPlayer.create(context, R.raw.click);
            // Volume is scaled by 20, so 10 plays at 0.5 and 20 at full 1.0; 0 or below plays
            // nothing.
            mp.setVolume((float) volume / 20, (float) volume / 20);
            mp.start();
            // Each click creates its own player, which is released here once playback finishes.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }
    }
}
