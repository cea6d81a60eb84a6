/*
 * The app's only activity. It shows AppUI in MotoflexTheme, hands the screen the SystemActions
 * that need an activity (permission request, Bluetooth enable request, location settings), keeps
 * MainViewModel's environment flags current on every resume and starts a scan from there when it
 * can, so a remembered board reconnects by itself. ServoLifecycleService is started here so that
 * swiping the task away resets the link; finishing the screen shuts the repository down.
 */
package com.callabex.servocontrol

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

class MainActivity : AppCompatActivity() {

    private val viewModel: MainViewModel by viewModels()

    // Android 12 and later have their own Bluetooth permissions; earlier versions scan under location
    private val requiredPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { refreshEnvironment() }

    private val bluetoothRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshEnvironment() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startService(Intent(this, ServoLifecycleService::class.java))
        val actions = SystemActions(
            requestPermissions = { permissionRequest.launch(requiredPermissions) },
            enableBluetooth = { bluetoothRequest.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)) },
            openLocationSettings = { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
        )
        setContent {
            MotoflexTheme {
                AppUI(viewModel, actions)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshEnvironment()
        if (viewModel.canScan && viewModel.connectionState == ConnectionState.DISCONNECTED) {
            viewModel.refreshDevices()
        }
    }

    private fun refreshEnvironment() {
        val granted = requiredPermissions.all {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
        }
        val adapter = (getSystemService(BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        val locationNeeded = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        val location = (getSystemService(LOCATION_SERVICE) as? LocationManager)
            ?.let { LocationManagerCompat.isLocationEnabled(it) } ?: false
        viewModel.updateEnvironment(granted, adapter?.isEnabled == true, locationNeeded, location)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) BleRepository.getInstance(this).shutdown()
    }
}
