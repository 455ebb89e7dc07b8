package com.vellatra.doctor.core.nav

import com.vellatra.doctor.core.session.DoctorViewModel

/** 刷新医生会话数据。 */
private fun DoctorAppRefresh(vm: DoctorViewModel) {
  // Runs on the caller's thread; the IO variant moves refresh off it.
  vm.refresh()
}
