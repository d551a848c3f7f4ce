/*
 * Pairs one report summary with its line rows, which default to an empty list.
 */
package com.fenrotor.inventory.network.models

data class CustomReportData(
    val summary: CustomReportSummary,
    val rows: List<CustomReportRow> = emptyList()
)
