// Stand-in for the device's window layout tracker (outside code, part of the device): holds listeners
// and, on each new one, hands a layout value built from the activity to every listener it holds.
package windowtracker

import android.app.Activity
import java.util.function.Consumer

class WindowLayout(val widthPixels: Int, val heightPixels: Int)

class WindowTracker {
    private val listeners = ArrayList<Consumer<WindowLayout>>()

    fun addWindowLayoutInfoListener(activity: Activity, listener: Consumer<WindowLayout>) {
        listeners.add(listener)
        val metrics = activity.resources.displayMetrics
        val layout = WindowLayout(metrics.widthPixels, metrics.heightPixels)
        listeners.forEach { it.accept(layout) }
    }

    fun removeWindowLayoutInfoListener(listener: Consumer<WindowLayout>) {
        listeners.remove(listener)
    }
}
