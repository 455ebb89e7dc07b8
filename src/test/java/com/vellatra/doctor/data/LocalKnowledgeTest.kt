/*
 * Loads the knowledge archives shipped with the app through the application context and checks
 * known entries. It then runs the clinical tools engine, the prescription rule check, the scheme
 * library and the famous-case search on that data. Expected values and counts are tied to the
 * shipped files, so editing those files changes these assertions.
 */
package com.vellatra.doctor.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalKnowledgeTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun shippedArchivesLoad() = runBlocking {
        assertTrue(HerbArchive.load(ctx).any { it.nameSimp == "酸枣仁" })
        // take(4) compares only the first four characters of the formula's traditional text.
        assertEquals("太陽中風", FormulaArchive.load(ctx).first { it.nameSimp == "桂枝汤" }.textSimp.take(4))
        assertEquals("伤寒论", ClassicArchive.load(ctx).first().bookSimp)
        assertEquals(2, TeachingArchive.load(ctx).size)
        assertEquals(1, FamousCaseArchive.summary(ctx).incomplete)
        assertEquals("酸枣仁汤" to 1, CaseFormulaCrossArchive.load(ctx).first().formulas.first())
        assertEquals(2, ClassicFormulaArchive.load(ctx).total)
        // A search for 不寐 must return exactly one entry, with id case-0001.
        assertEquals("case-0001", KnowledgeIndexArchive.search(ctx, "不寐").single().id)
    }

    @Test
    fun scaleScoresIntoBandWithCriticalAlert() = runBlocking {
        val phq9 = ClinicalToolArchive.load(ctx).tool("phq9")!!.scale!!
        // Every item is answered 1, and PHQ-9 has nine items, so the total is 9. That total falls
        // in the 轻度 band, and item 9 scoring above zero raises the single alert.
        val eval = ClinicalToolsEngine.evaluateScale(phq9, phq9.items.associate { it.id to 1 })
        assertEquals("9", eval.display)
        assertEquals("轻度", eval.band?.label)
        assertTrue(eval.alerts.single().startsWith("第 9 项阳性"))
    }

    @Test
    fun egfrCalculatorUsesSexSelect() = runBlocking {
        val egfr = ClinicalToolArchive.load(ctx).tool("egfr")!!.calculator!!
        // A creatinine of 80 at age 50 for a female displays 77 and falls in band G2.
        val eval = ClinicalToolsEngine.evaluateCalculator(egfr, mapOf("scr" to "80", "age" to "50", "sex" to "female"))
        assertEquals("77", eval.display)
        assertEquals("G2 轻度下降", eval.band?.label)
        // An unknown sex value leaves the result incomplete instead of producing an error.
        assertFalse(ClinicalToolsEngine.evaluateCalculator(egfr, mapOf("scr" to "80", "age" to "50", "sex" to "x")).complete)
        // A non-numeric age gives an error naming the field 年龄, even with sex left out.
        assertEquals("「年龄」请输入有效数字。", ClinicalToolsEngine.evaluateCalculator(egfr, mapOf("scr" to "80", "age" to "五十")).error)
    }

    @Test
    fun prescriptionRulesFlagPairAndPregnancyOnly() = runBlocking {
        // Of five herbs, 茯苓 is not flagged. The pair 甘草 + 甘遂 is flagged under 十八反 first, then the
        // pregnancy herbs 附子 and 桃仁 in one entry.
        val hits = PrescriptionRuleArchive.load(ctx).check(listOf("茯苓", "附子", "甘草", "甘遂", "桃仁"))
        assertEquals(listOf("十八反" to "甘草 + 甘遂", "妊娠禁忌" to "附子、桃仁"), hits.map { it.type to it.title })
    }

    @Test
    fun schemeLibraryResolvesInsomniaAndGenericFramework() {
        // cond-501 has a specific insomnia scheme. cond-665 gets the generic framework, whose
        // first two methods are 安神 and 解郁.
        val insomnia = ClinicalSchemeLibrary.resolve("cond-501", "", "", DiseaseFrameworks.of("cond-501"))
        assertEquals("睡眠困扰路径（失眠障碍）", insomnia.name)
        assertEquals("安神", insomnia.methods.first().name)
        val generic = ClinicalSchemeLibrary.resolve("cond-665", "斑秃", "皮肤", DiseaseFrameworks.of("cond-665"))
        assertFalse(ClinicalSchemeLibrary.isSpecific(generic.id))
        assertEquals(listOf("安神", "解郁"), generic.methods.take(2).map { it.name })
    }

    @Test
    fun famousCasesFoundByHerbAndBySynonyms() = runBlocking {
        val brief = FamousCaseArchive.briefs(ctx).first { "酸枣仁" in it.herbs }
        assertEquals("不寐", FamousCaseArchive.loadCase(ctx, brief.id)?.categorySimp)
        // The literal 失眠 matches no case body. Only after TcmSynonyms.expand does the search find
        // the case whose category is 不寐.
        assertTrue(FamousCaseArchive.bodyMatches(ctx, listOf("失眠")).isEmpty())
        assertEquals(setOf(brief.id), FamousCaseArchive.bodyMatches(ctx, TcmSynonyms.expand("失眠")))
    }
}
