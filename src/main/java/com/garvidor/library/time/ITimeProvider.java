/*
 * Declares now(), which supplies the current Date as a Single.
 */
package com.garvidor.library.time;

import java.util.Date;

import io.reactivex.Single;

public interface ITimeProvider {
    Single<Date> now();
}
