/*
 * Shows a form for the market indicator parameters (MA, Williams %R, MACD, KDJ, BOLL), filled from
 * and written back to IndicatorSettingsStore. onCreate looks up every input and its
 * TextInputLayout, wires the save button, and only then calls bindCurrentValues, because the
 * lateinit fields must be assigned before they are read. Saving clears old errors, parses and
 * checks the inputs, builds one IndicatorParameterSettings, stores it, returns RESULT_OK and
 * closes. A failed check sets an error on a layout and returns before anything is stored.
 */
package com.talnotec.quotes.ui.market

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talnotec.quotes.R

/**
 * 指标参数设置页，参数保存到本地设置后立即生效。
 */
class IndicatorParameterSettingsActivity : AppCompatActivity() {

    /** MA 计算周期输入框。 */
    private lateinit var maPeriodLayouts: List<TextInputLayout>
    /**
     * Index i of this list, index i of maPeriodLayouts and index i of settings.maPeriods all refer
     * to the same MA line, so both lists must keep the same order and length.
     */
    private lateinit var maPeriodInputs: List<TextInputEditText>
    /** Williams %R 主周期和次周期。 */
    private lateinit var wrPrimaryLayout: TextInputLayout
    private lateinit var wrPrimaryInput: TextInputEditText
    private lateinit var wrSecondaryLayout: TextInputLayout
    private lateinit var wrSecondaryInput: TextInputEditText
    /** MACD 快线、慢线和信号线周期。 */
    private lateinit var macdFastLayout: TextInputLayout
    private lateinit var macdFastInput: TextInputEditText
    private lateinit var macdSlowLayout: TextInputLayout
    private lateinit var macdSlowInput: TextInputEditText
    private lateinit var macdSignalLayout: TextInputLayout
    private lateinit var macdSignalInput: TextInputEditText
    /** KDJ 的 N 周期与 K/D 平滑周期。 */
    private lateinit var kdjPeriodLayout: TextInputLayout
    private lateinit var kdjPeriodInput: TextInputEditText
    private lateinit var kdjKLayout: TextInputLayout
    private lateinit var kdjKInput: TextInputEditText
    private lateinit var kdjDLayout: TextInputLayout
    private lateinit var kdjDInput: TextInputEditText
    /** BOLL 中轨周期与上下轨标准差倍数。 */
    private lateinit var bollPeriodLayout: TextInputLayout
    private lateinit var bollPeriodInput: TextInputEditText
    private lateinit var bollDeviationLayout: TextInputLayout
    private lateinit var bollDeviationInput: TextInputEditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_indicator_parameter_settings)

        // Leaving through the toolbar never calls setResult, so the caller receives the default
        // canceled result and nothing is stored.
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        maPeriodLayouts = listOf(
            findViewById(R.id.layout_ma_period_1),
            findViewById(R.id.layout_ma_period_2),
            findViewById(R.id.layout_ma_period_3),
            findViewById(R.id.layout_ma_period_4),
            findViewById(R.id.layout_ma_period_5),
            findViewById(R.id.layout_ma_period_6),
            findViewById(R.id.layout_ma_period_7),
            findViewById(R.id.layout_ma_period_8)
        )
        maPeriodInputs = listOf(
            findViewById(R.id.input_ma_period_1),
            findViewById(R.id.input_ma_period_2),
            findViewById(R.id.input_ma_period_3),
            findViewById(R.id.input_ma_period_4),
            findViewById(R.id.input_ma_period_5),
            findViewById(R.id.input_ma_period_6),
            findViewById(R.id.input_ma_period_7),
            findViewById(R.id.input_ma_period_8)
        )
        wrPrimaryLayout = findViewById(R.id.layout_wr_primary)
        wrPrimaryInput = findViewById(R.id.input_wr_primary)
        wrSecondaryLayout = findViewById(R.id.layout_wr_secondary)
        wrSecondaryInput = findViewById(R.id.input_wr_secondary)
        macdFastLayout = findViewById(R.id.layout_macd_fast)
        macdFastInput = findViewById(R.id.input_macd_fast)
        macdSlowLayout = findViewById(R.id.layout_macd_slow)
        macdSlowInput = findViewById(R.id.input_macd_slow)
        macdSignalLayout = findViewById(R.id.layout_macd_signal)
        macdSignalInput = findViewById(R.id.input_macd_signal)
        kdjPeriodLayout = findViewById(R.id.layout_kdj_period)
        kdjPeriodInput = findViewById(R.id.input_kdj_period)
        kdjKLayout = findViewById(R.id.layout_kdj_k)
        kdjKInput = findViewById(R.id.input_kdj_k)
        kdjDLayout = findViewById(R.id.layout_kdj_d)
        kdjDInput = findViewById(R.id.input_kdj_d)
        bollPeriodLayout = findViewById(R.id.layout_boll_period)
        bollPeriodInput = findViewById(R.id.input_boll_period)
        bollDeviationLayout = findViewById(R.id.layout_boll_deviation)
        bollDeviationInput = findViewById(R.id.input_boll_deviation)
        findViewById<MaterialButton>(R.id.btn_save_indicator_params).setOnClickListener {
            saveIndicatorParameters()
        }

        // Must run after every findViewById assignment above, or reading a lateinit field throws
        // UninitializedPropertyAccessException.
        bindCurrentValues()
    }

    /** 从本地设置填充表单。 */
    private fun bindCurrentValues() {
        val settings = IndicatorSettingsStore.load(this)
        // getOrNull leaves a field blank when fewer periods are stored than there are inputs. For
        // example, stored [5, 10, 20] fills fields 1 to 3 and leaves fields 4 to 8 empty. Stored
        // entries past the eighth are not shown.
        maPeriodInputs.forEachIndexed { index, input ->
            input.setText(settings.maPeriods.getOrNull(index)?.toString().orEmpty())
        }
        wrPrimaryInput.setText(settings.williamsPrimaryPeriod.toString())
        wrSecondaryInput.setText(settings.williamsSecondaryPeriod.toString())
        macdFastInput.setText(settings.macdFastPeriod.toString())
        macdSlowInput.setText(settings.macdSlowPeriod.toString())
        macdSignalInput.setText(settings.macdSignalPeriod.toString())
        kdjPeriodInput.setText(settings.kdjPeriod.toString())
        kdjKInput.setText(settings.kdjKPeriod.toString())
        kdjDInput.setText(settings.kdjDPeriod.toString())
        bollPeriodInput.setText(settings.bollPeriod.toString())
        bollDeviationInput.setText(settings.bollDeviationMultiplier.toString())
    }

    /** 校验表单后生成 settings 对象并保存。 */
    private fun saveIndicatorParameters() {
        // Clears errors left by an earlier failed save, so a stale message does not stay once its
        // input is corrected.
        clearErrors()

        // mapNotNull drops blank and non-numeric fields before joining. For example, "5", "",
        // "abc", "20" becomes "5,20", so field positions are lost and gaps close up.
        val maPeriods = IndicatorSettingsStore.parseMaPeriodsInput(
            maPeriodInputs.mapNotNull { input -> input.text?.toString()?.trim()?.toIntOrNull() }.joinToString(",")
        )
        // An empty result blocks the save. The error and focus always go to the first MA field,
        // whichever fields were filled.
        if (maPeriods.isEmpty()) {
            maPeriodLayouts.firstOrNull()?.error = "至少填写一组均线周期"
            maPeriodInputs.firstOrNull()?.requestFocus()
            return
        }

        // 参数依次为：输入文本、默认值、最小值、最大值
        val wrPrimary = IndicatorSettingsStore.parsePositiveInt(wrPrimaryInput.text?.toString().orEmpty(), 14, 2, 120)
        val wrSecondary = IndicatorSettingsStore.parsePositiveInt(wrSecondaryInput.text?.toString().orEmpty(), 21, 2, 120)
        val macdFast = IndicatorSettingsStore.parsePositiveInt(macdFastInput.text?.toString().orEmpty(), 12, 2, 120)
        val macdSlow = IndicatorSettingsStore.parsePositiveInt(macdSlowInput.text?.toString().orEmpty(), 26, 3, 240)
        // Equal periods are rejected too. For example, fast 12 and slow 12 fails, and fast 12 and
        // slow 13 passes. The comparison uses the parsed values, so it sees the same numbers that
        // would be saved. It runs before the remaining fields are parsed.
        if (macdSlow <= macdFast) {
            macdSlowLayout.error = "慢线周期必须大于快线周期"
            macdSlowInput.requestFocus()
            return
        }
        val macdSignal = IndicatorSettingsStore.parsePositiveInt(macdSignalInput.text?.toString().orEmpty(), 9, 2, 120)
        val kdjPeriod = IndicatorSettingsStore.parsePositiveInt(kdjPeriodInput.text?.toString().orEmpty(), 9, 2, 120)
        val kdjK = IndicatorSettingsStore.parsePositiveInt(kdjKInput.text?.toString().orEmpty(), 3, 1, 30)
        val kdjD = IndicatorSettingsStore.parsePositiveInt(kdjDInput.text?.toString().orEmpty(), 3, 1, 30)
        val bollPeriod = IndicatorSettingsStore.parsePositiveInt(bollPeriodInput.text?.toString().orEmpty(), 20, 2, 240)
        // The deviation multiplier goes through the same integer parser as the periods, with the
        // range 1 to 10.
        val bollDeviation = IndicatorSettingsStore.parsePositiveInt(bollDeviationInput.text?.toString().orEmpty(), 2, 1, 10)

        val settings = IndicatorParameterSettings(
            maPeriods = maPeriods,
            williamsPrimaryPeriod = wrPrimary,
            williamsSecondaryPeriod = wrSecondary,
            macdFastPeriod = macdFast,
            macdSlowPeriod = macdSlow,
            macdSignalPeriod = macdSignal,
            kdjPeriod = kdjPeriod,
            kdjKPeriod = kdjK,
            kdjDPeriod = kdjD,
            bollPeriod = bollPeriod,
            bollDeviationMultiplier = bollDeviation
        )
        // The store is written before the result is set and the screen closes, so any screen that
        // reloads on return reads the new values.
        IndicatorSettingsStore.save(this, settings)
        // RESULT_OK tells a caller that started this screen for a result that the parameters
        // changed. Every other exit path leaves the default canceled result.
        setResult(RESULT_OK)
        Toast.makeText(this, "指标参数已保存，立即生效", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Resets all eleven fields' layouts, including ones that never get an error in this class, so
     * every field starts each save attempt clean.
     */
    private fun clearErrors() {
        listOf(
            wrPrimaryLayout,
            wrSecondaryLayout,
            macdFastLayout,
            macdSlowLayout,
            macdSignalLayout,
            kdjPeriodLayout,
            kdjKLayout,
            kdjDLayout,
            bollPeriodLayout,
            bollDeviationLayout
        ).forEach { it.error = null }
        maPeriodLayouts.forEach { it.error = null }
    }

    companion object {
        /** 打开指标参数设置页。 */
        fun open(context: Context) {
            // Passes no extras. The screen reads its initial values from IndicatorSettingsStore
            // itself.
            context.startActivity(Intent(context, IndicatorParameterSettingsActivity::class.java))
        }
    }
}
