package com.garvidor.library.util;

import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library's logger: messages go to every planted tree. A message is formatted only when
 * arguments are given; a null message is logged as an empty one.
 */
public final class Plank {
    private static final String TAG = "Garvidor";
    private static final List<Tree> TREES = new CopyOnWriteArrayList<>();

    private Plank() {
    }

    public static void plant(Tree tree) {
        TREES.add(tree);
    }

    public static int treeCount() {
        return TREES.size();
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    public static void d(Throwable t, String message, Object... args) {
        log(Log.DEBUG, t, message, args);
    }

    public static void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public static void i(Throwable t, String message, Object... args) {
        log(Log.INFO, t, message, args);
    }

    public static void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        log(Log.WARN, t, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public static void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    private static void log(int priority, Throwable t, String message, Object... args) {
        if (TREES.isEmpty()) {
            return;
        }
        String text = message == null ? "" : message;
        if (args != null && args.length > 0) {
            try {
                text = String.format(Locale.ROOT, text, args);
            } catch (RuntimeException ignored) {
                // an unformattable message is logged as it is
            }
        }
        for (Tree tree : TREES) {
            tree.log(priority, TAG, text, t);
        }
    }

    public abstract static class Tree {
        protected abstract void log(int priority, String tag, String message, Throwable t);
    }
}
