package com.vellatra.doctor.ui.feature.p1
