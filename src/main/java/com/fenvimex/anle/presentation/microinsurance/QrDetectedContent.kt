/*
 * Shows a fixed-size orange "QR Detected" badge with a check icon and label when the flag is true,
 * and emits nothing when it is false. Because it extends AnimatedContentScope, callers can only
 * invoke it inside an AnimatedContent content block.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.ui.theme.accentOrange

@Composable
fun AnimatedContentScope.QrDetectedContent(detected: Boolean) {
    // With detected false, no composable is emitted, so the badge takes no layout space.
    if (detected) {
        // Clip comes before background so the fill follows the rounded corners. Padding comes
        // last, so it insets the content inside the 120dp square without enlarging it, leaving an
        // inner area of 120 − 2×16 = 88dp.
        Box(
            Modifier
                .size(120.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accentOrange.copy(alpha = 0.9f))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The Box centres the whole column, so the icon and label sit together in the middle
            // of the badge.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = "QR Detected",
                    tint = Color.White,
                    modifier = Modifier.size(36.dp)
                )
                // The 36dp icon plus this 8dp gap uses 44dp of the 88dp inner height, leaving 44dp
                // for the label.
                Spacer(Modifier.height(8.dp))
                Text(
                    "QR Detected",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        }
    }
}
