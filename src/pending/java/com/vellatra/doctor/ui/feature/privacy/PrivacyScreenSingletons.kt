/*
 * Defines fixed Compose content blocks for a privacy screen as lambda values in one object, each
 * created once with the object. The row-scoped values each draw a single StatusPill. The
 * column-scoped values turn hard-coded label and value lists into rows with a fixed-width label
 * column, and some end with a faint footnote. No state is held: each block reads only constants,
 * DoctorPalette colours and MaterialTheme typography, so the blocks can be invoked in any order or
 * more than once.
 */
package com.vellatra.doctor.ui.feature.privacy

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vellatra.doctor.core.design.DoctorPalette
import com.vellatra.doctor.core.design.PillTone
import com.vellatra.doctor.core.design.StatusPill

/** Stateless composable lambdas shared as singletons by the privacy screen. */
internal object PrivacyScreenSingletons {
    /**
     * The RowScope receiver lets these pill lambdas be passed straight into a Row content slot;
     * they differ only in their text and PillTone.
     */
    internal val rowPillMinimalJade: @Composable RowScope.() -> Unit = { StatusPill("最小必要", PillTone.Jade) }
    internal val rowPillUnauthorizedGold: @Composable RowScope.() -> Unit = { StatusPill("未授权即拒绝", PillTone.Gold) }
    internal val rowPillMinimalNeutral: @Composable RowScope.() -> Unit = { StatusPill("最小必要", PillTone.Neutral) }
    /**
     * Each pair becomes one Row with the label on the left and the value on the right; the last
     * entry uses dashes where a field has no value.
     */
    internal val pairRowsLabelled: @Composable ColumnScope.() -> Unit = {
        listOf(
            "临床诊疗" to "完整数据 · 主诊医师 · 长期",
            "随访管理" to "必要数据 · 健康管理师 · 长期",
            "教学使用" to "脱敏数据 · 授权教师 · 按学期",
            "学术研究" to "脱敏数据 · 科研团队 · 需审批",
            "商业合作" to "不开放 · — · —",
        ).forEach { (k, v) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 64dp label width keeps every value starting at the same x position;
                // Top alignment keeps the first lines aligned when a label or value wraps.
                Text(k, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.ink, modifier = Modifier.width(64.dp))
                Text(v, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
            }
        }
    }
    internal val rowPillAnnotatedGold: @Composable RowScope.() -> Unit = { StatusPill("按现状标注", PillTone.Gold) }

    /**
     * Each Triple carries a tone that sets both the pill colour and the pill text at the end of
     * its row.
     */
    internal val securityTriples: @Composable ColumnScope.() -> Unit = {
        listOf(
            Triple("身份鉴别", "账号密码 + 令牌；5 分钟会话锁已启用；双因素未接入", PillTone.Jade),
            Triple("访问控制", "医师/学徒/药师分权；跨机构隔离；机构侧 RBAC 未接入", PillTone.Gold),
            Triple("安全审计", "查看/导出/授权/签署本机留痕；机构审计库未接入", PillTone.Gold),
            Triple("数据保密性", "Keystore 加密存储、HTTPS、敏感剪贴板 2 分钟自清、禁截屏", PillTone.Jade),
            Triple("数据完整性", "签署版本链与更正留痕；CA 签章未接入", PillTone.Gold),
            Triple("备份恢复", "已关闭云备份与换机迁移；机构级灾备未接入", PillTone.Gold),
            Triple("个人信息保护", "分项同意、撤回、最小化与脱敏副本", PillTone.Jade),
            Triple("入侵防范", "仅系统证书信任、禁止明文；MDM 与运行时防护未接入", PillTone.Gold),
        ).forEach { (k, v, tone) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This block and the following ones use a 76dp label column rather than 64dp, to
                // fit their longer labels.
                Text(k, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.ink, modifier = Modifier.width(76.dp))
                // weight(1f) gives the description only the width left after the label, the spacer
                // and the pill, so long text wraps instead of pushing the pill out of the row.
                Text(v, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft, modifier = Modifier.weight(1f))
                Spacer(Modifier.size(6.dp))
                // Only Jade selects the first label; Gold or any other tone selects the second.
                // For example, the first triple (Jade) shows the first label and the second triple
                // (Gold) shows the other.
                StatusPill(if (tone == PillTone.Jade) "已实现" else "部分", tone)
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "服务端已启用 HTTPS 强制、登录/后台失败限流、安全响应头、错误脱敏与访问审计；数据库静态加密、密钥托管与灾备须由部署环境完成。等保三级为整体测评结论，客户端控制项不等同于已通过测评。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }
    /**
     * Same text as rowPillAnnotatedGold, but with the Info tone.
     */
    internal val rowPillAnnotatedInfo: @Composable RowScope.() -> Unit = { StatusPill("按现状标注", PillTone.Info) }

    /**
     * Uses the securityTriples row layout without a trailing pill, then a spacer and a footnote in
     * inkFaint.
     */
    internal val privacyNoteRows: @Composable ColumnScope.() -> Unit = {
        listOf(
            "端侧计算" to "设备原始波形不进入医生端；仅接收用户授权范围内的指标结论与任务必需样本。",
            "最小授权" to "按接诊与会诊目的取最小字段；家属代理不扩大可见范围。",
            "可用不可见" to "跨机构分析与科研采用去标识与隔离环境；节点未接入时不以「隐私计算」名义展示结果。",
            "医生边界" to "不下载原始波形，不把健康资料用于商品导购或销售激励。",
        ).forEach { (k, v) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(k, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.ink, modifier = Modifier.width(76.dp))
                Text(v, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "隐私计算节点尚未接入；关闭该能力入口只停新入口，隐私权利与历史诊疗记录不受影响。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    /**
     * spacedBy puts 6dp between adjacent pills; the Row neither scrolls nor wraps, so all four
     * pills share a single line.
     */
    internal val pillsSpacedRow: @Composable ColumnScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Every pill here uses the Info tone, unlike the mixed tones of the security rows.
            listOf("个人信息保护法", "数据安全法", "医疗数据管理规范", "医学伦理").forEach { StatusPill(it, PillTone.Info) }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            "须完成等保、数据分类分级与伦理审查。",
            style = MaterialTheme.typography.labelSmall,
            color = DoctorPalette.inkFaint,
        )
    }

    /**
     * Uses the same 76dp label layout as privacyNoteRows, but with no footnote after the rows.
     */
    internal val copyRulePairs: @Composable ColumnScope.() -> Unit = {
        listOf(
            "原件存储" to "加密存储与哈希核验未接入；当前不上传原件",
            "访问范围" to "仅本次接诊医师；会诊按邀请范围共享脱敏摘要",
            "教学副本" to "人工复核后再使用；再识别风险评估未完成不得发布",
            "账号注销" to "撤回授权并申请删除；法定病历保存期除外",
        ).forEach { (k, v) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(k, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.ink, modifier = Modifier.width(76.dp))
                // This value text has no weight modifier, unlike privacyNoteRows; nothing follows
                // it in the row, so it simply takes the space left after the label.
                Text(v, style = MaterialTheme.typography.labelSmall, color = DoctorPalette.inkSoft)
            }
        }
    }
}
