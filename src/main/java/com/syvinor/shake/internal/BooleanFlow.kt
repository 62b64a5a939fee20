/*
 * Flips a boolean state flow in place, so its collectors see the opposite value.
 */
package com.syvinor.shake.internal

import kotlinx.coroutines.flow.MutableStateFlow

internal fun MutableStateFlow<Boolean>.toggle() {
    value = !value
}
