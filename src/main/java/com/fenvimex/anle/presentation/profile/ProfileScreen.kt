/*
 * Lays out the profile: a top bar whose back arrow calls onBack, then a scrolling column that
 * holds one card with seven labeled rows and a full-width logout button that calls onLogout. Each
 * row shows one field of user through ProfileRow. A null user, or a null field, leaves the value
 * text empty while every label still shows. The screen keeps no state of its own apart from the
 * remembered scroll position.
 */
package com.fenvimex.anle.presentation.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.backgroundGrey
import com.fenvimex.anle.ui.theme.emergencyRed
import com.fenvimex.anle.ui.theme.primaryTurquoise
import com.fenvimex.anle.ui.theme.textPrimary

/** Shows the signed-in user's details and a logout button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    user: User?,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("Profile", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = primaryTurquoise,
                    titleContentColor = Color.White
                )
            )
        }
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundGrey)
                .padding(contentPadding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            // The enclosing column's modifier order matters. The grey background fills the whole
            // area, contentPadding keeps the content below the top bar, and the scroll sits inside
            // that padding. The 24dp padding comes after the scroll, so it scrolls with the
            // content.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
            ) {
                Column(modifier = Modifier.padding(20.dp)) {
                    // Rows follow this fixed order. With no user, user?. turns every value to
                    // null, so seven rows with empty values appear.
                    ProfileRow("Name", user?.name)
                    ProfileRow("Phone", user?.number)
                    ProfileRow("Email", user?.email)
                    ProfileRow("Address", user?.address)
                    ProfileRow("City", user?.city)
                    ProfileRow("State", user?.state)
                    ProfileRow("Pincode", user?.pincode)
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            // Placed 32dp below the card and inside the scrolling column, so on a short screen it
            // is reached by scrolling.
            Button(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = emergencyRed)
            ) {
                Text("Logout", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Emits a column holding the label and value, then a divider, both straight into the caller's
 * column, so every row, the last one included, ends with a line. The label uses the text colour at
 * 60% alpha, and a null value becomes an empty string.
 */
@Composable
private fun ProfileRow(label: String, value: String?) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = textPrimary.copy(alpha = 0.6f))
        Text(text = value.orEmpty(), style = MaterialTheme.typography.bodyLarge, color = textPrimary)
    }
    HorizontalDivider()
}
