/*
 * Installs a process-wide handler for uncaught exceptions. For an OutOfMemoryError raised within
 * Volley it records a boolean preference, and it then passes every crash on to the handler that
 * was installed before it.
 */
package de.galrovel.konkordanz.commons;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class KonkordanzApplication extends Application {

    private Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler;

    public KonkordanzApplication() {
        // Captured before it is replaced so that each crash can still be handed to the previous
        // handler at the end.
        systemUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e)
            {
                // The error is matched by its string form, then by any stack frame that names the
                // Volley package.
                if(e.toString().contains("OutOfMemoryError")) {
                    boolean setOutOfMemoryErrorDownloadUfPdf = false;
                    StackTraceElement[] stElements = e.getStackTrace();
                    for (StackTraceElement stElement : stElements) {
                        if(stElement.toString().contains("com.android.volley")) {
                            setOutOfMemoryErrorDownloadUfPdf = true;
                            break;
                        }
                    }
                    if(setOutOfMemoryErrorDownloadUfPdf) {
                        SharedPreferences preferences = getSharedPreferences(Constants.FILE_NAME_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        preferencesEditor.putBoolean(Constants.PREF_OUTOFMEMORYERROR_DOWNLOAD_UF_PDF_BOOL, true);
                        // commit writes synchronously, unlike apply, so the flag reaches disk
                        // before the crash is passed on.
                        preferencesEditor.commit();
                    }
                }

                systemUncaughtExceptionHandler.uncaughtException(t, e);
            }
        });

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
