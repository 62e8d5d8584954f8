/*
 * Supplies the building blocks of the account forms: AuthFormPage frames a page, and callers place
 * an AuthFormCard of fields and a SubmitButton inside its content slot. None of them holds state;
 * values, errors and the loading flag all come from the calling screen.
 */
package com.fenvimex.anle.presentation.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.primaryTurquoise
import com.fenvimex.anle.ui.theme.textPrimary

/** The page of the account forms: a scrolling column with a back button, the title, an optional subtitle, then [content]. */
@Composable
internal fun AuthFormPage(title: String, subtitle: String?, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // imePadding shrinks the scaffold above the soft keyboard and the column scrolls, so fields
    // low on the form can still be reached while typing. Both paddings come after verticalScroll,
    // so they scroll with the content while the grey background fills the viewport.
    Scaffold(modifier = Modifier.imePadding()) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGrey)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
                .padding(contentPadding)
        ) {
            // A 48dp white circle keeps the back button visible on the grey page.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.9f))
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = title, style = MaterialTheme.typography.headlineLarge, color = textPrimary)
            // With no subtitle, both the text and its 8dp gap are skipped, so the title is
            // followed directly by the 24dp gap.
            if (subtitle != null) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = subtitle, style = MaterialTheme.typography.bodyLarge, color = textPrimary.copy(alpha = 0.7f))
            }
            Spacer(modifier = Modifier.height(24.dp))
            content()
        }
    }
}

/** The white card that holds a form's fields. */
@Composable
internal fun AuthFormCard(elevation: Dp = 8.dp, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first and fillMaxWidth is added to it, so a card always spans
    // its column; content is passed on as the card's own column content.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation),
        content = content
    )
}

/** A form's submit button in [color]; it shows a spinner and takes no clicks while [loading]. */
@Composable
internal fun SubmitButton(label: String, loading: Boolean, color: Color = primaryTurquoise, onClick: () -> Unit) {
    // enabled follows !loading, so a second press cannot start another submit while one is
    // running; the fixed 52dp height keeps the button's size when the label is swapped for the
    // 24dp spinner.
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(label, fontWeight = FontWeight.Bold)
        }
    }
}
