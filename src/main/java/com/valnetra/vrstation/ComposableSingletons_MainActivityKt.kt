package com.valnetra.vrstation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Row-scoped labels, each created once and reused, so any RowScope content slot receives the same
 * lambda instance across recompositions.
 */
object ComposableSingletons_MainActivityKt {

    internal val `lambda_1`: @Composable RowScope.() -> Unit = {

        Text(
            text = "اعطای دسترسی",
        )
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "توقف",
        )
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "لغو",
        )
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(
            text = "ادامه",
        )
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Text(
            text = "نصب",
        )
    }

    /**
     * Same text as lambda_5 and lambda_8, yet a separate value, so editing one leaves the others
     * unchanged.
     */
    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    internal val lambda_8: @Composable RowScope.() -> Unit = {
        Text(
            text = "حذف",
        )
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text(
            text = "لغو",
        )
    }
}
