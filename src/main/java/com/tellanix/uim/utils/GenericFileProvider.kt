/*
 * Subclasses androidx FileProvider unchanged, giving a separately declarable provider class.
 */
package com.tellanix.uim.utils

import androidx.core.content.FileProvider

class GenericFileProvider : FileProvider()
