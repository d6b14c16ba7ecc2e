/*
 * Defines three login states: Unknown, Success and Unauthorized.
 */
package com.tellanix.uim.utils.observer

enum class LoginState {
    Unknown, Success, Unauthorized
}
