/*
 * Wheel listeners that store each picked item in a shared Ref.ObjectRef. The item must be a
 * LanguageItem or the cast throws, and the target listener only inherits this behaviour.
 */
package app.camera

import com.talpa.translate.base.view.wheel.WheelView
import util.LanguageItem
import kotlin.jvm.internal.Ref

open class SourceItemSelectedListener(private val choice: Ref.ObjectRef<LanguageItem>) : WheelView.OnItemSelectedListener {
    override fun onItemSelected(wheel: WheelView, data: Any, position: Int) {
        choice.element = data as LanguageItem
    }
}

class TargetItemSelectedListener(choice: Ref.ObjectRef<LanguageItem>) : SourceItemSelectedListener(choice)
