/*
 * Callback shape that turns one result of the first request into the Observable of the second
 * request.
 */
package com.raltedor.http.core.nesting;

import rx.Observable;
import rx.functions.Function;

public interface NestingFunction<F, T> extends Function {

    Observable<T> call(F f);
}
