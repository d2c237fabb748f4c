/*
 * Wraps a function call in an Observable that runs it on the RxJava io scheduler.
 */
package com.calbenex.pvxupdater.domain.utils

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

fun <T> getAsObservable(function: () -> T): Observable<T> =
    Observable.defer { Observable.just(function()) }
        .subscribeOn(Schedulers.io())
