/*
 * Int constants for a three-state status; the source-retained IntDef lets lint restrict annotated
 * ints to NONE, ON or OFF.
 */
package com.garvidor.library.intdef;

import android.support.annotation.IntDef;
import android.support.annotation.Keep;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Keep
public class Mode {
    @IntDef({NONE, ON, OFF})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status {}
    public static final int NONE = -1;
    public static final int ON = 1;
    public static final int OFF = 0;
}
