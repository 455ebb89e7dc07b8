package com.vellatra.doctor.ui.feature.visit
