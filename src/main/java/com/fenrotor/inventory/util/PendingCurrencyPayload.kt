package com.fenrotor.inventory.util

/** Offline currency change. */
data class PendingCurrencyPayload(
    val symbol: String,
    val code: String,
    val name: String
)
