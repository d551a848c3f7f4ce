/*
 * Describes an available app release: its version, whether updating is forced, notes and the APK
 * location.
 */
package com.fenrotor.inventory.network.models

data class UpdateInfo(
    val version_code: Int,
    val version_name: String,
    val force_update: Boolean,
    val notes: String,
    val apk_url: String
)
