/*
 * Asks the view model for the message templates; no encounter or patient id is needed.
 */
package com.vellatra.doctor.ui.feature.visit

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.RemoteClinicalApi

internal suspend fun fetchMessageTemplates(model: DoctorViewModel): List<RemoteClinicalApi.RemoteMessageTemplate> = model.loadMessageTemplates()
