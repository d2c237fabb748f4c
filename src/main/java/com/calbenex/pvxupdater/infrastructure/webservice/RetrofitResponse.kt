/*
 * Wraps a server JSON reply whose payload sits in a result field.
 */
package com.calbenex.pvxupdater.infrastructure.webservice

data class RetrofitResponse<T> (val result: T)
