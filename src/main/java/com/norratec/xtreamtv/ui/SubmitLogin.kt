/*
 * Logs in with the trimmed email and the untrimmed password, and clears the loading flag. It then
 * either shows a toast and calls the success callback, or sets an error message.
 */
package com.norratec.xtreamtv.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norratec.xtreamtv.data.repository.AuthRepository

suspend fun submitLogin(
    authRepo: AuthRepository,
    context: Context,
    onLoginSuccess: () -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    val result = authRepo.login(email.value.trim(), password.value)
    // Cleared on both outcomes, before branching.
    isLoading.value = false
    if (result.isSuccess) {
        Toast.makeText(context, "Login Successful!", Toast.LENGTH_SHORT).show()
        onLoginSuccess()
    } else {
        errorMessage.value = "Invalid credentials or network error."
    }
}
