/*
 * Bundles a session, coroutine scope, view model, logout callback and three mutable state holders
 * for the organization list, message and dialog flag. The invoke operator passes all of them, with
 * the caller's ColumnScope, to sessionCardContent. An instance can then be called like composable
 * column content.
 */
package com.vellatra.doctor.ui.feature.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorOrg
import com.vellatra.doctor.data.DoctorSession
import kotlinx.coroutines.CoroutineScope

// Values captured by the session card's column content.
public class MeScreenSessionCard(
    public val session: DoctorSession,
    public val scope: CoroutineScope,
    public val model: DoctorViewModel,
    public val onLogout: () -> Unit,
    public val orgs: MutableState<List<DoctorOrg>>,
    public val orgMessage: MutableState<String?>,
    public val orgDialog: MutableState<Boolean>,
)

/**
 * Composable because it calls sessionCardContent. It receives the same MutableState objects, so
 * its writes are visible wherever those states are read.
 */
@Composable
public operator fun MeScreenSessionCard.invoke(columnScope: ColumnScope): Unit = sessionCardContent(
    session = session,
    scope = scope,
    model = model,
    onLogout = onLogout,
    orgs = orgs,
    orgMessage = orgMessage,
    orgDialog = orgDialog,
    columnScope = columnScope,
)
