/*
 * Another empty FileProvider subclass that behaves exactly like the androidx base.
 */
package com.tellanix.uim.utils

import androidx.core.content.FileProvider

class UiMFileProviders : FileProvider()
