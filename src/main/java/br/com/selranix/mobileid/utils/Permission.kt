/*
 * Holds one runtime permission name, its request code and a warning text.
 */
package br.com.selranix.mobileid.utils

class Permission(
    val permission: String,
    val requestCode: Int,
    val messageWarning: String = ""
)
