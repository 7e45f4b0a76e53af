/*
 * Names the five inputs an auth form can hold, from username to password confirmation.
 */
package com.renrevio.app.ui.auth

enum class AuthField {
    Username,
    Email,
    Phone,
    Password,
    ConfirmPassword,
}
