/*
 * Holds a fixed set of navigation state as a two-argument Composer function, so that invoking it
 * later forwards every captured value, plus the composer and Int it receives, to doctorNavContent.
 * It adds no logic of its own, and its private fields are set once at construction.
 */
package com.vellatra.doctor.core.nav

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.vellatra.doctor.core.session.DoctorViewModel
import com.vellatra.doctor.data.DoctorSession

/**
 * 捕获导航所需状态，并转交给 doctorNavContent 的 Composable 内容桥接。
 */
class DoctorNavLambda214(
  private val state: MutableState<*>,
  private val context: Context,
  private val session: DoctorSession,
  private val id: String,
  private val name: String,
  private val items: List<*>,
  private val controller: NavHostController,
  private val tab: String,
  private val model: DoctorViewModel,
  private val state1: State<*>
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int): Unit =
    doctorNavContent(state, context, session, id, name, items, controller, tab, model, state1, composer, changed)
}
