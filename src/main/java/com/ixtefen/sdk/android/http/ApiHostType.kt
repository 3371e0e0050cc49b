/*
 * Keys the base URLs held by RetrofitFactory; COMMON is the only host listed.
 */
package com.ixtefen.sdk.android.http

/**
 * The servers the SDK talks to; each one's base URL is a setting ([RetrofitFactory.setHost]).
 */
enum class ApiHostType {
    COMMON,
}
