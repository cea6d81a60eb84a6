/*
 * The app's screen: the brand title on top, the environment banners and the last error above the
 * content of the selected tab, and a bottom bar of the Tab entries. Each tab's screen reads
 * MainViewModel's Compose state and calls its actions; the shared pieces of content come from
 * ComposableSingletonsAppUIKt.
 */
package com.callabex.servocontrol

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.BluetoothSearching
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Language codes offered in the preferences, with their own names
private val LANGUAGES = listOf("en" to "English", "tr" to "Türkçe")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUI(viewModel: MainViewModel, actions: SystemActions) {
    // The selected tab survives rotation and process recreation through rememberSaveable, and the
    // app always opens on CONTROL. Changing it only swaps the content below the banners; the
    // banners and error bar stay visible on every tab.
    var tab by rememberSaveable { mutableStateOf(Tab.CONTROL) }
    Scaffold(
        topBar = { CenterAlignedTopAppBar(title = ComposableSingletonsAppUIKt.brandTitle) },
        bottomBar = {
            NavigationBar {
                // SETTINGS is shown but disabled, as Tab marks it
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = tab == entry,
                        onClick = { tab = entry },
                        icon = { Icon(entry.icon, null) },
                        label = { Text(stringResource(entry.label)) },
                        enabled = entry.enabled
                    )
                }
            }
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The strips stack in a fixed order: permission, Bluetooth, location, then the error
            // bar, then the tab content. Every unmet condition adds its own strip, so several can
            // show at once and push the content down. Each button only runs the matching
            // SystemActions callback, and the view model's flags change only when the environment
            // is checked again.
            if (!viewModel.permissionsGranted) {
                Banner(R.string.banner_permission, R.string.btn_grant, actions.requestPermissions)
            }
            if (!viewModel.bluetoothEnabled) {
                Banner(R.string.banner_bt_off, R.string.btn_turn_on, actions.enableBluetooth)
            }
            // Both flags must hold. On a device where locationRequired is false, the banner never
            // shows, even with location off.
            if (viewModel.locationRequired && !viewModel.locationEnabled) {
                Banner(R.string.banner_location, R.string.btn_open_settings, actions.openLocationSettings)
            }
            // A null lastError draws nothing. Dismissing goes through the view model, so the bar
            // disappears only once lastError is cleared there.
            viewModel.lastError?.let { ErrorBar(it, viewModel::dismissError) }
            when (tab) {
                // "Find device" opens the device list and starts a scan there
                Tab.CONTROL -> ControlScreen(viewModel) {
                    // The tab switch and the scan run in the same click callback. The Devices
                    // screen therefore opens with the scan already started.
                    tab = Tab.DEVICES
                    viewModel.refreshDevices()
                }
                Tab.DEVICES -> DevicesScreen(viewModel)
                Tab.TERMINAL -> TerminalScreen(viewModel)
                Tab.SETTINGS -> SettingsScreen(viewModel)
                Tab.PREFERENCES -> PreferencesScreen(viewModel)
            }
        }
    }
}

/**
 * Color.Unspecified turns off the icon's content-color tint, so the logo drawable keeps its own
 * colours. It is a 24 dp logo, then an 8 dp gap, then the bold app name, aligned on their vertical
 * centres.
 */
@Composable
fun BrandTitle() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            painter = painterResource(R.drawable.ic_motoflex_logo),
            contentDescription = null,
            tint = Color.Unspecified,
            modifier = Modifier.size(24.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.app_name), fontWeight = FontWeight.Bold)
    }
}

/**
 * This is the placeholder for an empty device list: a large search icon, a title and a smaller
 * hint, centred, with 32 dp above and below.
 */
@Composable
fun EmptyDevices() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            Icons.AutoMirrored.Rounded.BluetoothSearching,
            null,
            tint = MotoflexColors.TextSecondary,
            modifier = Modifier.size(40.dp)
        )
        Text(stringResource(R.string.empty_title), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.empty_hint), color = MotoflexColors.TextSecondary, fontSize = 13.sp)
    }
}

/**
 * The caller's modifier is passed straight through, so a call site can add padding or alignment.
 * Colour, typography style and weight are fixed here.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = MotoflexColors.TextSecondary,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold
    )
}

// ── Banners ──────────────────────────────────────────────────────────────────

@Composable
private fun Banner(@StringRes text: Int, @StringRes button: Int, onClick: () -> Unit) {
    // The modifier order matters. Outer padding comes first, so the gap sits outside the card.
    // Clip comes before background, so the fill follows the 12 dp corners. The inner padding is on
    // the start side only, because the TextButton at the end brings its own padding. The text's
    // weight(1f) takes the leftover width, so long text wraps instead of pushing the button off
    // screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MotoflexColors.SurfaceHigh)
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Rounded.Warning, null, tint = MotoflexColors.Warning, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(text), Modifier.weight(1f), fontSize = 13.sp)
        TextButton(onClick = onClick) { Text(stringResource(button)) }
    }
}

@Composable
private fun ErrorBar(message: String, onDismiss: () -> Unit) {
    // It has the same shape as Banner, but is tinted with the Closed colour at 15% alpha behind
    // full-strength Closed text. It ends in an icon button that calls onDismiss.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MotoflexColors.Closed.copy(alpha = 0.15f))
            .padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(message, Modifier.weight(1f), color = MotoflexColors.Closed, fontSize = 13.sp)
        IconButton(onClick = onDismiss, content = ComposableSingletonsAppUIKt.dismissErrorIcon)
    }
}

// ── Control ──────────────────────────────────────────────────────────────────

@StringRes
private fun statusText(state: ConnectionState): Int = when (state) {
    // The when has no else branch, so it must name every ConnectionState. A new state will not
    // compile until it gets a string here. The three setup phases (connecting, discovering
    // services, enabling notifications) all show the same "connecting" text.
    ConnectionState.DISCONNECTED -> R.string.status_disconnected
    ConnectionState.SCANNING -> R.string.status_scanning
    ConnectionState.CONNECTING,
    ConnectionState.DISCOVERING_SERVICES,
    ConnectionState.ENABLING_NOTIFICATIONS -> R.string.status_connecting
    ConnectionState.READY -> R.string.status_connected
    ConnectionState.DISCONNECTING -> R.string.status_disconnecting
    ConnectionState.RECONNECTING -> R.string.status_reconnecting
}

/**
 * The layout is picked from the connection state in three cases. First, scanning with a remembered
 * address shows only the "searching last" line. Second, disconnected, or scanning with no
 * remembered address, shows the idle title and the Find device button. Third, every other state
 * shows the device panel. For example, RECONNECTING lands in the panel, with the servo button
 * disabled because ready is false.
 */
@Composable
private fun ControlScreen(viewModel: MainViewModel, onFindDevice: () -> Unit) {
    val state = viewModel.connectionState
    // ready decides both the green status colour and whether the servo button can be pressed.
    val ready = state == ConnectionState.READY
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(
            stringResource(statusText(state)),
            color = if (ready) MotoflexColors.Open else MotoflexColors.TextSecondary,
            fontWeight = FontWeight.SemiBold
        )
        // This check must come before the DISCONNECTED-or-SCANNING branch. That branch would also
        // match SCANNING and would show the idle screen instead.
        if (state == ConnectionState.SCANNING && viewModel.lastDeviceAddress != null) {
            Text(stringResource(R.string.searching_last), color = MotoflexColors.TextSecondary)
        } else if (state == ConnectionState.DISCONNECTED || state == ConnectionState.SCANNING) {
            Text(stringResource(R.string.idle_title), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.idle_subtitle), color = MotoflexColors.TextSecondary)
            Button(onClick = onFindDevice) { Text(stringResource(R.string.btn_find_device)) }
        } else {
            Text(stringResource(R.string.connected_device), color = MotoflexColors.TextSecondary, fontSize = 13.sp)
            // An empty connectedName falls back to the unknown-device string. The view model sets
            // connectedName to "" after a disconnect.
            Text(
                viewModel.connectedName.ifEmpty { stringResource(R.string.unknown_device) },
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // The servo state picks the button's label and its colour together. UNKNOWN gets the
            // neutral Outline colour.
            val (label, color) = when (viewModel.servoState) {
                ServoState.OPEN -> R.string.btn_open to MotoflexColors.Open
                ServoState.CLOSED -> R.string.btn_closed to MotoflexColors.Closed
                ServoState.UNKNOWN -> R.string.servo_unknown to MotoflexColors.Outline
            }
            // The button works only in READY and outside the cooldown. When disabled, it keeps its
            // state colour at 35% alpha, so open or closed stays readable while it waits.
            Button(
                onClick = viewModel::toggleServo,
                enabled = ready && !viewModel.isCoolingDown,
                modifier = Modifier.size(160.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(
                    containerColor = color,
                    contentColor = Color.White,
                    disabledContainerColor = color.copy(alpha = 0.35f),
                    disabledContentColor = MotoflexColors.TextSecondary
                )
            ) {
                Text(stringResource(label), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            // cooldownRemaining fills the format argument of cooldown_hint. Right after a toggle
            // it reads 3, then counts down, and the hint disappears once isCoolingDown turns
            // false.
            if (viewModel.isCoolingDown) {
                Text(
                    stringResource(R.string.cooldown_hint, viewModel.cooldownRemaining),
                    color = MotoflexColors.Warning
                )
            }
            // Disconnect is offered in every non-idle state, including the connecting phases and
            // RECONNECTING.
            OutlinedButton(
                onClick = viewModel::disconnect,
                content = ComposableSingletonsAppUIKt.disconnectButtonContent
            )
        }
    }
}

// ── Devices ──────────────────────────────────────────────────────────────────

@Composable
private fun DevicesScreen(viewModel: MainViewModel) {
    // partition splits the list in one pass and keeps the scan order within each group. Devices
    // that isServoDevice rejects go under "other".
    val (servos, others) = viewModel.availableDevices.partition { viewModel.isServoDevice(it) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.End
        ) {
            // Only one button shows at a time: Stop while a scan runs, Scan otherwise.
            if (viewModel.isScanning) {
                OutlinedButton(onClick = viewModel::stopScan) { Text(stringResource(R.string.btn_stop)) }
            } else {
                Button(onClick = viewModel::refreshDevices) { Text(stringResource(R.string.btn_scan)) }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The placeholder appears only when both groups are empty. A section label appears
            // only when its group has at least one device.
            if (servos.isEmpty() && others.isEmpty()) {
                item(content = ComposableSingletonsAppUIKt.emptyDevicesItem)
            }
            if (servos.isNotEmpty()) {
                item(content = ComposableSingletonsAppUIKt.servosSectionLabel)
                // Items are keyed by address, so a row keeps its identity as the list reorders.
                // Compose requires keys to be unique across the whole LazyColumn. The two groups
                // split one list, so only a repeated address in availableDevices could clash.
                items(servos, key = { it.address }) { DeviceRow(it) { viewModel.connectToDevice(it) } }
            }
            if (others.isNotEmpty()) {
                item(content = ComposableSingletonsAppUIKt.otherSectionLabel)
                items(others, key = { it.address }) { DeviceRow(it) { viewModel.connectToDevice(it) } }
            }
        }
    }
}

@Composable
private fun DeviceRow(device: BleDevice, onClick: () -> Unit) {
    // clickable comes after clip and background but before the inner padding. This makes the whole
    // rounded card, padding included, the touch target, with the ripple clipped to the corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MotoflexColors.SurfaceHigh)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // The fallback text is passed to getDisplayName for devices that report no usable
            // name.
            Text(device.getDisplayName(stringResource(R.string.unknown_device)), fontWeight = FontWeight.SemiBold)
            Text(device.address, color = MotoflexColors.TextSecondary, fontSize = 12.sp)
        }
        // The signal strength is shown raw, for example "-80 dBm".
        Text("${device.rssi} dBm", color = MotoflexColors.TextSecondary, fontSize = 12.sp)
    }
}

// ── Terminal ─────────────────────────────────────────────────────────────────

@Composable
private fun TerminalScreen(viewModel: MainViewModel) {
    // The half-typed command survives rotation.
    var command by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    // New lines arrive at the bottom, so the list follows them
    LaunchedEffect(viewModel.terminalLogs.size) {
        // The effect restarts only when the number of lines changes, then jumps without animation
        // to the last line. While logs exist, the empty-list placeholder is absent, so lastIndex
        // is also the LazyColumn's last item. Clearing to zero restarts the effect, but the guard
        // stops it from scrolling.
        if (viewModel.terminalLogs.isNotEmpty()) listState.scrollToItem(viewModel.terminalLogs.lastIndex)
    }
    // The text goes to the view model exactly as typed, and the field is cleared every time, even
    // when empty. The raw-command test shows surrounding spaces are gone by the time the line is
    // logged.
    val send = {
        viewModel.sendRawCommand(command)
        command = ""
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            IconButton(onClick = viewModel::clearLogs, content = ComposableSingletonsAppUIKt.clearLogsIcon)
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            if (viewModel.terminalLogs.isEmpty()) {
                item { Text(stringResource(R.string.terminal_empty), color = MotoflexColors.TextSecondary) }
            }
            // Log lines have no key, so items are identified by position.
            items(viewModel.terminalLogs) { LogLine(it) }
        }
        // The trailing send icon and the keyboard's Send action both call the same send lambda.
        // ImeAction.Send is what makes the keyboard show that action.
        OutlinedTextField(
            value = command,
            onValueChange = { command = it },
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            placeholder = ComposableSingletonsAppUIKt.terminalHint,
            trailingIcon = { IconButton(onClick = send, content = ComposableSingletonsAppUIKt.terminalSendIcon) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
            keyboardActions = KeyboardActions(onSend = { send() })
        )
    }
}

@Composable
private fun LogLine(log: TerminalLog) {
    // INFO lines (connection states) have no tag
    val (tag, color) = when (log.type) {
        // Each type picks a tag and a colour. For example, TX with "SET_CLOSE:30" prints as the TX
        // tag, a space, then "SET_CLOSE:30". INFO has an empty tag, so the check below prints its
        // message with no leading space.
        LogType.TX -> stringResource(R.string.log_tx) to MotoflexColors.Warning
        LogType.RX -> stringResource(R.string.log_rx) to MotoflexColors.Open
        LogType.ERROR -> stringResource(R.string.log_error) to MotoflexColors.Closed
        LogType.INFO -> "" to MotoflexColors.TextSecondary
    }
    Text(
        if (tag.isEmpty()) log.message else "$tag ${log.message}",
        color = color,
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp
    )
}

// ── Board settings ───────────────────────────────────────────────────────────

@Composable
private fun SettingsScreen(viewModel: MainViewModel) {
    // Each field writes into a view model property on every keystroke. Nothing goes to the board
    // until Save, which is enabled only in READY. KeyboardType.Number only picks the keyboard, so
    // the angle fields are not checked here. The settings test saves 120, 15 and "Gate" and
    // expects SET_OPEN, SET_CLOSE, SET_NAME and SAVE, in that order.
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SettingField(
            viewModel.openAngle,
            { viewModel.openAngle = it },
            ComposableSingletonsAppUIKt.openAngleLabel,
            ComposableSingletonsAppUIKt.openAngleIcon,
            KeyboardType.Number
        )
        SettingField(
            viewModel.closeAngle,
            { viewModel.closeAngle = it },
            ComposableSingletonsAppUIKt.closeAngleLabel,
            ComposableSingletonsAppUIKt.closeAngleIcon,
            KeyboardType.Number
        )
        SettingField(
            viewModel.arduinoName,
            { viewModel.arduinoName = it },
            ComposableSingletonsAppUIKt.bluetoothNameLabel,
            ComposableSingletonsAppUIKt.bluetoothNameIcon,
            KeyboardType.Text
        )
        Button(
            onClick = viewModel::saveSettings,
            modifier = Modifier.fillMaxWidth(),
            enabled = viewModel.connectionState == ConnectionState.READY,
            content = ComposableSingletonsAppUIKt.saveButtonContent
        )
    }
}

/**
 * This is a single-line outlined field. The label and leading icon arrive as composable slots, and
 * only the keyboard type varies between the three uses.
 */
@Composable
private fun SettingField(
    value: String,
    onValueChange: (String) -> Unit,
    label: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    keyboardType: KeyboardType
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        leadingIcon = icon,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    )
}

// ── Preferences ──────────────────────────────────────────────────────────────

@Composable
private fun PreferencesScreen(viewModel: MainViewModel) {
    // The dialog flag uses plain remember, not rememberSaveable, so an open language dialog closes
    // on rotation.
    var choosing by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(MotoflexColors.SurfaceHigh)
                .clickable { choosing = true }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Language, null)
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.label_language), Modifier.weight(1f))
            // The row shows the name paired with the current code. A code missing from LANGUAGES
            // shows empty text rather than failing.
            Text(
                LANGUAGES.firstOrNull { it.first == viewModel.selectedLanguage }?.second.orEmpty(),
                color = MotoflexColors.TextSecondary
            )
        }
        Card(Modifier.fillMaxWidth(), content = ComposableSingletonsAppUIKt.aboutHeader)
    }
    if (choosing) {
        // confirmButton is empty because tapping a language applies it at once. Cancel and tapping
        // outside only close the dialog.
        AlertDialog(
            onDismissRequest = { choosing = false },
            title = { Text(stringResource(R.string.label_language)) },
            text = {
                Column {
                    LANGUAGES.forEach { (code, name) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The dialog closes before updateLanguage runs. Both happen in
                                    // the same tap.
                                    choosing = false
                                    viewModel.updateLanguage(code)
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // onClick = null leaves the radio button as an indicator only. Taps on
                            // it reach the row's clickable.
                            RadioButton(selected = viewModel.selectedLanguage == code, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(name)
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { choosing = false }, content = ComposableSingletonsAppUIKt.cancelButtonText)
            }
        )
    }
}
