package com.garvidor.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared steps of the messaging tests: a fresh library per test, and waiting for async work. */
public final class GarvidorTestSupport {
    private GarvidorTestSupport() {
    }

    /** Drops the process-wide Garvidor so the next init builds it for this test's application. */
    public static void reset() throws Exception {
        Field field = Garvidor.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds (work on io threads ends on the main thread). */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!Boolean.TRUE.equals(condition.call())) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    public static Garvidor garvidor() {
        return Garvidor.getInstance();
    }

    public static com.garvidor.library.storage.IGarvidorDatabase db() {
        return Garvidor.getInstance().dbManager;
    }

    public static com.garvidor.library.managers.UserManager users() {
        return Garvidor.getInstance().userManager;
    }

    /**
     * Robolectric matches manifest receivers by action alone, so InternalReceiver's own
     * re-broadcasts (with the package category its filter does not have) would reach it again
     * without end; tests unregister it and hand it its intents as the system does.
     */
    public static void unregisterInternalReceiver(android.app.Application app) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof InternalReceiver) {
                app.unregisterReceiver(wrapper.getBroadcastReceiver());
            }
        }
    }
}
