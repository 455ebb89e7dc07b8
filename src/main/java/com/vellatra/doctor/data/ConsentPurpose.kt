/*
 * Lists the consent items, each with a display label, a mandatory flag and text shown to the
 * patient.
 */
package com.vellatra.doctor.data

/**
 * 授权项：标签、是否必选及面向患者的说明。
 */
enum class ConsentPurpose(val label: String, val required: Boolean, val detail: String) {
    /**
     * Only TREATMENT is required; every other purpose is optional.
     */
    TREATMENT("诊疗必需", true, "问诊、查体与病历记录；撤回后本次诊疗无法继续"),
    AUDIO("问诊录音", false, "用于转写与事实核对；诊中可随时停止并删除未用片段"),
    IMAGE("舌面影像", false, "舌象/面象原件加密存档，仅本次接诊医师与授权会诊医师可见"),
    PULSE("脉波设备", false, "单通道脉波采集；不得解释为寸关尺三部分候"),
    TEACHING("脱敏教学", false, "去标识后用于师承教学，须人工复核后再使用"),
    RESEARCH("科研使用", false, "仅限已立项研究；可随时撤回，撤回后不再产生新副本"),
    TRAINING("模型训练", false, "默认不进入供应商通用模型训练；单独授权才可脱敏使用"),
}
