/*
 * Callback shape that builds the next action Observable from a freshly received token.
 */
package com.raltedor.http.core.token;

import rx.Observable;
import rx.functions.Action;

public interface TokenAction<T, A> extends Action {

    Observable<A> call(T token);
}
