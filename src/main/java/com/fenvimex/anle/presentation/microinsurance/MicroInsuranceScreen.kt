/*
 * Binds the micro insurance screen to MicroInsuranceViewModel, which comes from Hilt unless the
 * caller passes one. Each StateFlow of the view model is collected as Compose state, so every
 * emission recomposes the parts that read it. The view model is initialized with the user's id and
 * number once per distinct user id. Everything sits in one LazyColumn: the pool summary card and
 * scan button, then a personal and a community section. Each section has a header, ScanRow rows
 * and a load-more item that is handed the view model.
 */
package com.fenvimex.anle.presentation.microinsurance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.fenvimex.anle.domain.model.MicroInsuranceScan
import com.fenvimex.anle.domain.model.User
import com.fenvimex.anle.ui.theme.AccentOrange
import com.fenvimex.anle.ui.theme.PrimaryTurquoise
import com.fenvimex.anle.ui.theme.SuccessGreen
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Pool view: the community pool, the user's share and projected claim, then the user's and the
 * community's scans, five at a time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MicroInsuranceScreen(
    user: User?,
    onScan: () -> Unit,
    onBack: () -> Unit,
    viewModel: MicroInsuranceViewModel = hiltViewModel()
) {
    // collectAsState is called without an initial value, so these must be StateFlows. Their
    // current value is read on first composition.
    val poolAmount = viewModel.poolAmount.collectAsState()
    val userTotalPercentage = viewModel.userTotalPercentage.collectAsState()
    val projectedClaimAmount = viewModel.projectedClaimAmount.collectAsState()
    val tcText = viewModel.tcText.collectAsState()
    val personalScans = viewModel.personalScans.collectAsState()
    val communityScans = viewModel.communityScans.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val isIndexMissing = viewModel.isIndexMissing.collectAsState()

    // Keyed on user?.id, so initialize runs on first composition and again only when the id
    // changes. While user is null nothing is initialized, and the flows keep whatever values they
    // already hold.
    LaunchedEffect(user?.id) {
        user?.let { viewModel.initialize(it.id, it.number) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Micro Insurance", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PrimaryTurquoise,
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White
                )
            )
        }
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            item {
                // The summary card reads three flows: the pool total and projected claim in
                // rupees, and the user's share as a percentage.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = PrimaryTurquoise)
                ) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        Text("Community Pool", color = Color.White, fontSize = 14.sp)
                        Text(
                            text = formatRupees(poolAmount.value),
                            color = Color.White,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Column {
                                Text("Your Share", color = Color.White, fontSize = 12.sp)
                                // The share is printed with five decimals, so a share of 0.0123
                                // reads as 0.01230%.
                                Text(
                                    text = formatPercentage(userTotalPercentage.value),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text("Projected Claim", color = Color.White, fontSize = 12.sp)
                                Text(
                                    text = formatRupees(projectedClaimAmount.value),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // tcText is shown as given, in 11 sp type at 80% white.
                        Text(tcText.value, color = Color.White.copy(alpha = 0.8f), fontSize = 11.sp)
                    }
                }
            }
            item {
                // The scan action is only reported upward through onScan; this screen starts no
                // scanner.
                Button(
                    onClick = onScan,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = AccentOrange)
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Scan QR Code", fontWeight = FontWeight.Bold)
                }
            }
            // The headers receive State objects rather than plain values, so each header reads
            // loading, missing-index and list state during its own composition.
            item { ScansHeaderItem(personalScans, isLoading, isIndexMissing) }
            item { with(MicroInsuranceScanItem(personalScans)) { invoke() } }
            // The rows have no key, so Compose tracks them by their position in the list.
            items(personalScans.value) { scan -> ScanRow(scan) }
            // The load-more item gets the whole view model, so its action goes to the view model
            // directly instead of through this screen's callbacks.
            item { PersonalScansLoadMoreItem(viewModel) }
            item { CommunityScansHeader(communityScans, isLoading, isIndexMissing) }
            // Community scans use the same ScanRow as personal ones, so both lists look identical
            // row for row.
            items(communityScans.value) { scan -> ScanRow(scan) }
            item { CommunityScansLoadMore(viewModel) }
        }
    }
}

/**
 * One scan: masked mobile number and time on the left, amount and pool share on the right.
 */
@Composable
private fun ScanRow(scan: MicroInsuranceScan) {
    // Each scan is a surface-colored card with 16 dp side inset and 4 dp between cards.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // The mobile number is shown exactly as stored in the scan; no masking is applied
                // here.
                Text(scan.userMobile, fontWeight = FontWeight.Medium)
                // HH is a 24-hour clock, unlike the 12-hour format on the hospital screens.
                // scan.timestamp goes straight to format, which accepts a Date or a Number of
                // milliseconds.
                Text(
                    text = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault()).format(scan.timestamp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatRupees(scan.amount), color = SuccessGreen, fontWeight = FontWeight.Bold)
                Text(
                    text = formatPercentage(scan.percentage),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Locale.US fixes comma grouping and a dot for decimals on every device, so 1234567.5 shows as
 * ₹1,234,567.50. A negative amount prints its minus sign after the rupee sign.
 */
private fun formatRupees(amount: Double): String = "₹" + String.format(Locale.US, "%,.2f", amount)

// Five decimals, as the view model rounds the stake for the claim
private fun formatPercentage(percentage: Double): String = String.format(Locale.US, "%.5f%%", percentage)
