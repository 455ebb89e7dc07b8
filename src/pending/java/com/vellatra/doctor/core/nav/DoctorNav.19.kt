package com.vellatra.doctor.core.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.design.DoctorPalette

// Bottom navigation bar: a row of tabs in a warm paper band, where the selected tab
// is highlighted and tapping a tab navigates to its route.
@Composable
private fun DoctorBottomBar(
    currentRoute: String?,
    selectedRoute: String,
    list: List<Tab>,
    controller: NavHostController,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(DoctorPalette.paperWarm)
            .navigationBarsPadding(),
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(DoctorPalette.line))
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            list.forEach { tab ->
                val isActive = tab.route == selectedRoute
                Column(
                    Modifier
                        .weight(1f)
                        .clickable {
                            // The tab is selected but a deeper screen is showing, so a tap returns
                            // to the tab's own screen instead of switching tabs.
                            if (isActive && currentRoute != tab.route) {
                                // This pops everything above the tab's destination and keeps that
                                // destination. It returns false when the route is not on the back
                                // stack, and then we navigate to it instead.
                                if (!controller.popBackStack(tab.route, inclusive = false)) {
                                    controller.navigate(tab.route) {
                                        // Popping to the start destination keeps the stack from
                                        // growing on each tab switch. saveState keeps the left
                                        // tab's screens so restoreState can bring them back, and
                                        // launchSingleTop avoids stacking a second copy of the
                                        // same tab.
                                        popUpTo(controller.graph.startDestinationId) { saveState = true }
                                        launchSingleTop = true
                                        restoreState = true
                                    }
                                }
                            } else {
                                controller.navigate(tab.route) {
                                    popUpTo(controller.graph.startDestinationId) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            }
                        },
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier.size(width = 40.dp, height = 26.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            tab.icon,
                            contentDescription = tab.label,
                            modifier = Modifier.size(20.dp),
                            tint = if (isActive) DoctorPalette.jade else DoctorPalette.inkFaint,
                        )
                    }
                    Text(
                        tab.label,
                        color = if (isActive) DoctorPalette.jade else DoctorPalette.inkFaint,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                    )
                    // Inactive tabs keep a transparent dot of the same size, so every tab has the
                    // same height and the labels line up.
                    Box(
                        Modifier
                            .size(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (isActive) DoctorPalette.goldAccent else Color.Transparent),
                    )
                }
            }
        }
    }
}
