package com.vellatra.doctor.ui.feature.ops

import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.OpsReferral

/** 研究对象的转诊清单。 */
suspend fun loadSubjectReferrals(
    model: DoctorViewModel,
    subjectId: String,
): List<OpsReferral> = model.loadReferrals(subjectId)
