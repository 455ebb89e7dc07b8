package com.vellatra.doctor.core.nav

import com.vellatra.doctor.core.session.DoctorViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 调度器上刷新医生会话数据。 */
private suspend fun DoctorAppRefreshOnIo(vm: DoctorViewModel) {
  // The caller suspends until refresh returns, then resumes on its own dispatcher.
  withContext(Dispatchers.IO) { vm.refresh() }
}
