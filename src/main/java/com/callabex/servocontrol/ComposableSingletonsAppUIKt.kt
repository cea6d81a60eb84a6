/*
 * Holds reusable Compose content blocks as fields of one singleton object: the brand title, dialog
 * and button labels, lazy-list headers, terminal and angle-field decorations, and an about header.
 * Each field is a composable lambda created once when the object initializes, so every reader of a
 * field gets the same instance. The receiver type of each lambda fixes where it fits: a plain
 * slot, a RowScope button body, a LazyItemScope list item, or a ColumnScope body. Strings come
 * from resources and colors mostly from MotoflexColors, so these blocks share no state among
 * themselves.
 */
package com.callabex.servocontrol

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material.icons.rounded.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// region ── Composable Lambda Singletons (function recompositions optimization) ──
object ComposableSingletonsAppUIKt {
    internal val brandTitle: @Composable () -> Unit = @Composable {
        BrandTitle()
    }

    internal val dismissErrorIcon: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it; the 18.dp size matches the disconnect icon below.
        Icon(
            imageVector = Icons.Rounded.Close,
            contentDescription = null,
            tint = MotoflexColors.TextSecondary,
            modifier = Modifier.size(18.dp)
        )
    }

    /**
     * The RowScope receiver lets this lambda serve directly as the content of a row-based slot
     * such as a button body.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.btn_cancel), color = MotoflexColors.TextPrimary)
    }

    /**
     * Icon, a 6.dp gap, then a 13.sp label are laid out left to right by the enclosing row; the
     * icon takes the closed color while the text keeps the primary color.
     */
    internal val disconnectButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(
            imageVector = Icons.Rounded.LinkOff,
            contentDescription = null,
            tint = MotoflexColors.Closed,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            stringResource(R.string.btn_disconnect),
            color = MotoflexColors.TextPrimary,
            fontSize = 13.sp
        )
    }

    /**
     * The LazyItemScope receiver lets this be added as a single item of a lazy list.
     */
    internal val emptyDevicesItem: @Composable LazyItemScope.() -> Unit = @Composable {
        EmptyDevices()
    }

    /**
     * The servos header gets only 4.dp of top padding, while the other-section header below gets
     * 14.dp to set it apart from the items above it.
     */
    internal val servosSectionLabel: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionLabel(
            stringResource(R.string.section_servos),
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
        )
    }

    internal val otherSectionLabel: @Composable LazyItemScope.() -> Unit = @Composable {
        SectionLabel(
            stringResource(R.string.section_other),
            modifier = Modifier.padding(top = 14.dp, bottom = 2.dp)
        )
    }

    /**
     * Unlike most icons here, this one carries a resource description, so the clear action is
     * announced by screen readers.
     */
    internal val clearLogsIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Rounded.DeleteSweep,
            stringResource(R.string.terminal_clear),
            tint = MotoflexColors.TextSecondary
        )
    }

    internal val terminalHint: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.terminal_hint))
    }

    internal val terminalSendIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Rounded.Send, stringResource(R.string.terminal_send))
    }

    /**
     * The open and close angle fields each pair a text label with a lock icon: an open lock for
     * the open angle and a closed lock for the close angle.
     */
    internal val openAngleLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.label_open_angle))
    }

    internal val openAngleIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.LockOpen, null)
    }

    internal val closeAngleLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.label_close_angle))
    }

    internal val closeAngleIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Lock, null)
    }

    internal val bluetoothNameLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.label_bt_name))
    }

    internal val bluetoothNameIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Rounded.Edit, null)
    }

    /**
     * Icon, an 8.dp gap, and bold text form one row inside the save button.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Icon(Icons.Rounded.Save, null)
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.btn_save_to_device), fontWeight = FontWeight.Bold)
    }

    /**
     * The about header is a padded row with a square logo tile on the left and a text column on
     * the right, both top-aligned within a vertically centered row.
     */
    internal val aboutHeader: @Composable ColumnScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo Box
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF141414)),
                contentAlignment = Alignment.Center
            ) {
                // The logo is drawn at 34.dp by 28.dp, not square, inside the 56.dp tile, and
                // centered by the box's contentAlignment.
                Icon(
                    painter = painterResource(id = R.drawable.ic_motoflex_logo),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(34.dp,28.dp)
                )
            }

            Spacer(modifier = Modifier.width(16.dp))

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    fontWeight = FontWeight.Bold
                )
                // The description and the two footer lines use TextSecondary, so only the bold app
                // name stands out.
                Text(
                    text = stringResource(R.string.about_desc),
                    color = MotoflexColors.TextSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
                // A 6.dp gap separates the name and description from the version and developer
                // lines.
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.app_version),
                    color = MotoflexColors.TextSecondary,
                    style = MaterialTheme.typography.labelMedium
                )
                Text(
                    text = stringResource(R.string.developer_info),
                    color = MotoflexColors.TextSecondary,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
