package com.vellatra.doctor.ui.feature.ops

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.InfoBanner
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

// Shared, capture-free composable lambdas used by the cockpit screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$CockpitScreenKt` {
    /**
     * The integer key passed to composableLambdaInstance identifies this lambda's group, and every
     * key in this object is distinct. Passing false marks the lambda as untracked, which fits
     * because no body here captures or reads changing state. The banner text is fixed: offline,
     * only cached data is shown, and signing, plan adjustment and prescription checks need a
     * connection.
     */
    private var `lambda$-2070725611`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        -2070725611,
        false
    ) @Composable { _: LazyItemScope ->
        InfoBanner(
            "离线模式：仅显示缓存数据；签署、方案调整与处方核验须在线完成。",
            PillTone.Gold
        )
    } as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * The three-step order is one literal string, so changing the sequence means editing this
     * text. The RowScope receiver is unused.
     */
    private var `lambda$743538423`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(743538423, false) @Composable { _: RowScope ->
            StatusPill("总神 → 轴神 → 藏神", PillTone.Neutral)
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * This fixed notice says the view is read-only, builds no overall health score, and never lets
     * AI advance a stage.
     */
    private var `lambda$-121251692`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
            -121251692,
            false
        ) @Composable { _: LazyItemScope ->
            Text(
                "本页为只读视图：三层、四域、五法与阶段均来自既有记录；不合成健康总分，不由 AI 自动推进阶段。",
                color = DoctorPalette.inkFaint,
                style = MaterialTheme.typography.labelSmall
            )
        } as Function3<LazyItemScope, Composer, Int, Unit>

    private var `lambda$-514683525`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -514683525,
            false
        ) @Composable { _: RowScope ->
            Text("知道了")
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * Lambdas without a scope receiver take only Composer and the Int flags.
     */
    private var `lambda$1653025794`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1653025794,
            false
        ) @Composable {
            Text("提示")
        } as Function2<Composer, Int, Unit>

    private var `lambda$-392867612`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -392867612,
            false
        ) @Composable { _: RowScope ->
            Text("复制摘要")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-176827290`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -176827290,
            false
        ) @Composable { _: RowScope ->
            Text("关闭")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-283350613`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            -283350613,
            false
        ) @Composable {
            Text("阶段复盘摘要")
        } as Function2<Composer, Int, Unit>

    /**
     * The same label appears again with its own key and instance. Each lambda keeps a unique key
     * even when its content matches another.
     */
    private var `lambda$778341059`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(778341059, false) @Composable { _: RowScope ->
            Text("提交")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$994381381`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            994381381,
            false
        ) @Composable { _: RowScope ->
            Text("取消")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$887858058`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            887858058,
            false
        ) @Composable {
            Text("发起会诊 / 转诊")
        } as Function2<Composer, Int, Unit>

    private var `lambda$699287515`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            699287515,
            false
        ) @Composable {
            Text("转诊原因（必填）")
        } as Function2<Composer, Int, Unit>

    private var `lambda$1949549730`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1949549730, false) @Composable { _: RowScope ->
            Text("提交")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$-2129377244`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
            -2129377244,
            false
        ) @Composable { _: RowScope ->
            Text("取消")
        } as Function3<RowScope, Composer, Int, Unit>

    private var `lambda$2059066729`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(2059066729, false) @Composable {
            Text("调整方案")
        } as Function2<Composer, Int, Unit>

    private var `lambda$1870496186`: Function2<Composer, Int, Unit> = composableLambdaInstance(
            1870496186,
            false
        ) @Composable {
            Text("调整原因（必填）")
        } as Function2<Composer, Int, Unit>

    /**
     * Getter names turn the key's minus sign into a leading underscore, so -121251692 becomes
     * _121251692. These fields are private and never reassigned here, so every call returns the
     * identical instance for the object's lifetime.
     */
    fun `getLambda$_121251692$app_release`(): Function3<LazyItemScope, Composer, Int, Unit> {
        return `lambda$-121251692`
    }

    fun `getLambda$_176827290$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-176827290`
    }

    fun `getLambda$_2070725611$app_release`(): Function3<LazyItemScope, Composer, Int, Unit> {
        return `lambda$-2070725611`
    }

    fun `getLambda$_2129377244$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-2129377244`
    }

    fun `getLambda$_283350613$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$-283350613`
    }

    fun `getLambda$_392867612$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-392867612`
    }

    fun `getLambda$_514683525$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$-514683525`
    }

    fun `getLambda$1653025794$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$1653025794`
    }

    fun `getLambda$1870496186$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$1870496186`
    }

    fun `getLambda$1949549730$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$1949549730`
    }

    fun `getLambda$2059066729$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$2059066729`
    }

    fun `getLambda$699287515$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$699287515`
    }

    fun `getLambda$743538423$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$743538423`
    }

    fun `getLambda$778341059$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$778341059`
    }

    fun `getLambda$887858058$app_release`(): Function2<Composer, Int, Unit> {
        return `lambda$887858058`
    }

    fun `getLambda$994381381$app_release`(): Function3<RowScope, Composer, Int, Unit> {
        return `lambda$994381381`
    }
}
