/*
 * Maps each data-layer status enum to a PillTone so that status badges take their colour from the
 * state they show. Every when lists each constant and has no else branch. Because of that, adding
 * a constant to any of these enums stops compilation until it is given a tone here. Several
 * different states share a tone, so a badge's colour alone does not identify its state.
 */
package com.vellatra.doctor.core.design

import com.vellatra.doctor.core.capability.CapabilityStatus
import com.vellatra.doctor.data.AgentStatus
import com.vellatra.doctor.data.ConsultStatus
import com.vellatra.doctor.data.EncounterStatus
import com.vellatra.doctor.data.RecordStatus
import com.vellatra.doctor.data.RxStatus

// 将数据层状态枚举确定性映射为徽章色调。
/** 就诊状态 → 语义色调。 */
fun EncounterStatus.tone(): PillTone = when (this) {
    EncounterStatus.WAITING -> PillTone.Gold
    EncounterStatus.IN_CONSULT -> PillTone.Info
    EncounterStatus.COMPLETED -> PillTone.Jade
    EncounterStatus.REFERRED -> PillTone.Risk
    EncounterStatus.CANCELLED -> PillTone.Neutral
    // CANCELLED and UNKNOWN both map to Neutral, so only the badge text tells them apart.
    EncounterStatus.UNKNOWN -> PillTone.Neutral
}

/** 病历状态 → 语义色调。 */
fun RecordStatus.tone(): PillTone = when (this) {
    RecordStatus.DRAFT -> PillTone.Gold
    RecordStatus.SIGNED -> PillTone.Jade
}

/** 处方状态 → 语义色调。 */
fun RxStatus.tone(): PillTone = when (this) {
    RxStatus.PENDING -> PillTone.Gold
    RxStatus.APPROVED -> PillTone.Jade
    // RETURNED shares Gold with PENDING; only the label separates them.
    RxStatus.RETURNED -> PillTone.Gold
    RxStatus.REJECTED -> PillTone.Risk
}

/** Agent 阶段状态 → 语义色调。 */
fun AgentStatus.tone(): PillTone = when (this) {
    AgentStatus.DONE -> PillTone.Jade
    AgentStatus.RUNNING -> PillTone.Info
    AgentStatus.WAITING -> PillTone.Gold
    AgentStatus.BLOCKED -> PillTone.Risk
}

/** 会诊状态 → 语义色调。 */
fun ConsultStatus.tone(): PillTone = when (this) {
    ConsultStatus.INVITED -> PillTone.Gold
    ConsultStatus.ACCEPTED -> PillTone.Info
    ConsultStatus.OPINION -> PillTone.Jade
    ConsultStatus.CLOSED -> PillTone.Neutral
}

/** 端侧能力状态 → 语义色调（可用=碧玉/演示=金/未打通=红）。 */
fun CapabilityStatus.tone(): PillTone = when (this) {
    CapabilityStatus.AVAILABLE -> PillTone.Jade
    CapabilityStatus.DEMO -> PillTone.Gold
    CapabilityStatus.NOT_CONNECTED -> PillTone.Risk
}
