package com.callabex.servocontrol

import android.app.Application
import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import com.callabex.servocontrol.stubs.Host
import com.callabex.servocontrol.stubs.ServoBoard
import org.junit.Before
import org.robolectric.RuntimeEnvironment

/** Each test starts as a new process would: no repository yet, Android's part done, the boards in range. */
abstract class AppTestBase {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val repo get() = BleRepository.getInstance(app)
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()
    val board = ServoBoard()
    val other = ServoBoard("5C:F3:70:11:22:33", "", uart = false, rssi = -80)
    var widget = 0

    @Before
    fun startProcess() {
        forget(BleRepository::class.java, "instance")
        forget(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance")
        forget(WorkManagerImpl::class.java, "sDelegatedInstance")
        forget(WorkManagerImpl::class.java, "sDefaultInstance")
        forget(AppInitializer::class.java, "sInstance")
        widget = Host.startAndroid()
        ServoBoard.placeInRange(board, other)
    }

    // Singletons that a new process wouldn't have, the second one holding an older test's application
    private fun forget(holder: Class<*>, field: String) =
        holder.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    fun string(id: Int, vararg args: Any): String = app.getString(id, *args)
}
