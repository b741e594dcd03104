package info.obvobex.formslib.ui

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import info.obvobex.formslib.R
import org.jetbrains.anko.setTextColorResource

/**
 * This view is used for selecting the severity of damage in the UI.
 * Available levels are [DamageLevel.MINOR], [DamageLevel.MODERATE]
 * and [DamageLevel.SEVERE].
 */
class DamageLevelSegmentedButtonGroup : LinearLayout {
    private val segmentedSlight: MaterialButton
    private val segmentedMedium: MaterialButton
    private val segmentedSevere: MaterialButton

    /**
     * Currently selected damage level.
     * Defaults to [DamageLevel.MINOR].
     */
    private var damageLevelSelected = DamageLevel.MINOR

    /**
     * Listener on damage level selected events.
     */
    private var damageLevelSelectedListener: OnDamageLevelSelectedListener? = null

    /**
     * Defines an interface for receiving events when a damage level is selected.
     */
    interface OnDamageLevelSelectedListener {
        fun onDamageLevelSelected(level: DamageLevel)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Inflation must come before the findViewById calls, and the buttons must be found before
        // prepareSegmentedButton uses them.
        inflate(context, R.layout.damage_level_segmented_button_layout, this)

        segmentedSlight = findViewById<MaterialButton>(R.id.segmentedSlight)
        segmentedMedium = findViewById<MaterialButton>(R.id.segmentedMedium)
        segmentedSevere = findViewById<MaterialButton>(R.id.segmentedSevere)

        prepareSegmentedButton()
    }

    // region - Save & Restore instance state
    override fun onSaveInstanceState(): Parcelable {
        return Bundle().apply {
            // The level and the parent state go into one Bundle; the keys must match the ones read
            // in onRestoreInstanceState.
            putSerializable(STATE_DAMAGE_LEVEL, damageLevelSelected)
            putParcelable(STATE_SUPER, super.onSaveInstanceState())
        }
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            // Expects a Bundle written by onSaveInstanceState; the non-null cast requires the
            // level key to be present.
            val savedDamageLevel = state.getSerializable(STATE_DAMAGE_LEVEL) as DamageLevel
            // This goes through performClick, so the buttons are restyled and the listener is
            // notified when the saved level differs from the current one.
            selectDamageLevel(savedDamageLevel)

            val stateSuper = state.getParcelable<Parcelable>(STATE_SUPER)
            super.onRestoreInstanceState(stateSuper)
        } else {
            super.onRestoreInstanceState(state)
        }
    }
    // endregion

    private fun prepareSegmentedButton() {
        // Let's prepare our background drawable resources depending on button level
        segmentedSlight.setBackgroundResource(R.drawable.segmented_background_slight)
        segmentedMedium.setBackgroundResource(R.drawable.segmented_background_medium)
        segmentedSevere.setBackgroundResource(R.drawable.segmented_background_severe)

        // This order must match index() and toDamageLevelFromIndex: slight is 0 (MINOR), medium is
        // 1, severe is 2.
        val allLevelButtons = listOf<MaterialButton>(segmentedSlight, segmentedMedium, segmentedSevere)

        // Setting our Click-Listener which when called will also provide the button being
        // clicked as a parameter.
        val clickListener: (View) -> Unit = { button: View ->
            // Keep the index of the clicked button
            val thisLevelIndex = allLevelButtons.indexOf(button)

            // Let's translate that to our damage level
            damageLevelSelected = toDamageLevelFromIndex(thisLevelIndex)

            // Setup isSelected property for each damage level button
            allLevelButtons.forEachIndexed { index, materialButton ->
                val isThisIndexSelected = index == thisLevelIndex
                // Unselected buttons take their own level's icon tint, while the selected one
                // turns white.
                val thisLevel = toDamageLevelFromIndex(index)
                materialButton.isSelected = isThisIndexSelected
                (materialButton as TextView).setTextColorResource(if (isThisIndexSelected) R.color.white else R.color.text_light_gray)
                materialButton.setIconTintResource(if (isThisIndexSelected) R.color.white else thisLevel.colorRes())
            }

            // Report this to our listener saying what damage level the user selected
            damageLevelSelectedListener?.onDamageLevelSelected(damageLevelSelected)
        }

        // Initial selection state
        for(level in allLevelButtons) {
            // Only isSelected is set here; text and icon colours change only once the click
            // listener runs.
            level.isSelected = false
            level.setOnClickListener(clickListener)
        }

        // With the default MINOR this selects index 0.
        val selectedIndex = index(damageLevelSelected)
        allLevelButtons[selectedIndex].isSelected = true
    }

    /**
     * Returns the corresponding damage level depending on given index [i].
     */
    private fun toDamageLevelFromIndex(i: Int) = when (i) {
        0 -> DamageLevel.MINOR
        1 -> DamageLevel.MODERATE
        2 -> DamageLevel.SEVERE
        else -> DamageLevel.MINOR
    }

    /**
     * Returns the corresponding index depending on given damage level [damageLevel].
     */
    private fun index(damageLevel: DamageLevel) = when (damageLevel) {
        DamageLevel.MINOR -> 0
        DamageLevel.MODERATE -> 1
        DamageLevel.SEVERE -> 2
    }

    /**
     * Function that allows to select the passed in [DamageLevel] from the client code.
     */
    fun selectDamageLevel(level: DamageLevel) {
        // Selecting the current level does nothing: no restyling and no listener call.
        if (damageLevelSelected == level)
            return

        damageLevelSelected = level
        // performClick runs the shared click listener, which restyles every button and notifies
        // the listener.
        when(level) {
            DamageLevel.MINOR -> segmentedSlight.performClick()
            DamageLevel.MODERATE -> segmentedMedium.performClick()
            DamageLevel.SEVERE -> segmentedSevere.performClick()
        }
    }

    /**
     * Returns the currently selected damage level.
     */
    fun selectedDamageLevel(): DamageLevel {
        return this.damageLevelSelected
    }

    /**
     * Call this method to receive [OnDamageLevelSelectedListener] events.
     */
    fun setOnDamageLevelSelectedListener(listener: OnDamageLevelSelectedListener) {
        // Only one listener is held, and setting a new one replaces the previous one. It fires on
        // user clicks and on level changes made through selectDamageLevel.
        this.damageLevelSelectedListener = listener
    }

    companion object {
        private const val STATE_DAMAGE_LEVEL: String = "state_damage_level"
        private const val STATE_SUPER: String = "state_super"
    }
}
