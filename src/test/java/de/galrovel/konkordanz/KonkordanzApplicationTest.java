/*
 * Checks the uncaught exception handler that KonkordanzApplication sets as the thread default once
 * it has been created and attached. An OutOfMemoryError with a Volley BasicNetwork frame in its
 * stack sets prefOutOfMemoryErrorDownloadUfPdfBool in the preferences, while one thrown from
 * elsewhere leaves it false. Both errors are then passed on to the default handler that was in
 * place before the application. The test puts a recording handler in that place first, and puts
 * the real one back in finally so later tests keep the normal default.
 */
package de.galrovel.konkordanz;

import static de.galrovel.konkordanz.AppTestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import de.galrovel.konkordanz.commons.KonkordanzApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KonkordanzApplicationTest {

    @Test
    public void outOfMemoryInVolleySetsTheFlagThenThePreviousHandlerRuns() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // Records every throwable passed on, so the count shows that both errors reach the earlier
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            // As the system creates it; its handler keeps the default that was there before it.
            new KonkordanzApplication() {
                { attachBaseContext(context()); }
            };
            // The application's handler is read back as the new default and called directly.
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            SharedPreferences preferences = context().getSharedPreferences("preferences", Context.MODE_PRIVATE);

            OutOfMemoryError elsewhere = new OutOfMemoryError("Bitmap");
            // A one-frame stack inside android.graphics, with no Volley frame, leaves the flag
            // unset.
            elsewhere.setStackTrace(new StackTraceElement[] {new StackTraceElement("android.graphics.Bitmap", "create", "Bitmap.java", 1)});
            handler.uncaughtException(Thread.currentThread(), elsewhere);
            assertFalse(preferences.getBoolean("prefOutOfMemoryErrorDownloadUfPdfBool", false));

            OutOfMemoryError inVolley = new OutOfMemoryError("PDF");
            // The same kind of error with a Volley frame is the case that sets the flag.
            inVolley.setStackTrace(new StackTraceElement[] {new StackTraceElement("com.android.volley.toolbox.BasicNetwork", "performRequest", "BasicNetwork.java", 1)});
            handler.uncaughtException(Thread.currentThread(), inVolley);
            assertTrue(preferences.getBoolean("prefOutOfMemoryErrorDownloadUfPdfBool", false));

            assertEquals(2, handedOn.size());
            // The Volley error is still passed on after the flag is set, and it arrives second,
            // after the Bitmap one.
            assertSame(inVolley, handedOn.get(1));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
