/*
 * Draws a centred sign-up prompt and calls the callback passed to the constructor when it is
 * tapped. The prompt text is built as one annotated string, so a single Text and a single click
 * handler cover both phrases. The class is used like a function: the composable call goes through
 * invoke.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.ui.theme.primaryTurquoise

class SignUpPrompt(private val onSignUpClick: () -> Unit) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        val annotatedString = buildAnnotatedString {
            append("Don't have an account? ")
            // Only the Sign Up phrase gets the bold turquoise style; the question before it keeps
            // the default text style.
            withStyle(style = SpanStyle(color = primaryTurquoise, fontWeight = FontWeight.Bold)) {
                append("Sign Up")
            }
        }
        Text(
            text = annotatedString,
            modifier = Modifier
                .clickable { onSignUpClick() }
                .padding(16.dp),
            textAlign = TextAlign.Center
        )
    }

}
