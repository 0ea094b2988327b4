/*
 * Supplies the captions for MainActivity's buttons as composable content lambdas kept in object
 * fields, so each Button slot gets one stable value. Several fields hold equal text, and
 * MainActivityTest finds and clicks buttons by that text.
 */
package com.valnetra.vrstation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped labels, each created once and reused, so any RowScope content slot receives the same
 * lambda instance across recompositions.
 */
object ButtonLabels {

    /**
     * Shown only above the tabs, and only while the app may not request package installs.
     */
    internal val grantAccess: @Composable RowScope.() -> Unit = {
        Text(
            text = "اعطای دسترسی",
        )
    }

    internal val pause: @Composable RowScope.() -> Unit = {
        Text(
            text = "توقف",
        )
    }

    /**
     * Same text as cancelQueued, and the test's click by label presses every node carrying it, so
     * both cancel kinds are hit by one click.
     */
    internal val cancelRunning: @Composable RowScope.() -> Unit = {
        Text(
            text = "لغو",
        )
    }

    internal val resume: @Composable RowScope.() -> Unit = {
        Text(
            text = "ادامه",
        )
    }

    internal val deletePaused: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    internal val install: @Composable RowScope.() -> Unit = {
        Text(
            text = "نصب",
        )
    }

    /**
     * Same text as deletePaused and deleteFailed, yet a separate value, so editing one leaves the
     * others unchanged.
     */
    internal val deleteCompleted: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    internal val deleteFailed: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    /**
     * Changing this caption or any other changes which buttons MainActivityTest's text-based
     * clicks and button lists match.
     */
    internal val cancelQueued: @Composable RowScope.() -> Unit = {
        Text(
            text = "لغو",
        )
    }
}
