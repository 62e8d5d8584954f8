/*
 * Shows a summary card in a lazy list with two centred figures: how many scans the held list
 * contains and the sum of their amounts. Both figures are read from the `State` on every
 * composition, so the card recomposes whenever the list in that `State` is replaced. The content
 * is an operator extension on `LazyItemScope`, so it can only be invoked where both this object
 * and an item scope are receivers.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.ui.theme.accentOrange
import com.fenvimex.anle.ui.theme.successGreen

/**
 * List item showing the number and the total amount of the personal scans.
 */
internal class MicroInsuranceScanItem(
    private val personalScans: State<List<MicroInsuranceScan>>
) {
    /**
     * The `LazyItemScope` receiver is not used in the body; it only limits where `invoke` can be
     * called.
     */
    @Composable
    operator fun LazyItemScope.invoke(){
        // The card background is `surfaceVariant` at 70% opacity, so whatever is behind the list
        // shows through slightly.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.7f)
            )
        ) {
            // `SpaceAround` gives each of the two columns equal free space on both sides of it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.Top
            ) {
                // The count comes from the list size, so an empty list shows 0.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = "${personalScans.value.size}",
                        color = accentOrange,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Total Scans",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The sum is recomputed on every recomposition because it is not remembered;
                    // an empty list sums to zero.
                    val totalAmount = personalScans.value.sumOf { it.amount }
                    // `toInt()` truncates rather than rounds, so if the amounts have fractions,
                    // 12.9 + 3.4 = 16.3 is shown as ₹16.
                    Text(
                        text = "₹${totalAmount.toInt()}",
                        color = successGreen,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "Total Amount",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
