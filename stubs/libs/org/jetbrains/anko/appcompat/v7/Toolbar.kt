// Stand-in for Anko (org.jetbrains.anko): write-only resource properties of the AppCompat Toolbar.
package org.jetbrains.anko.appcompat.v7

import androidx.appcompat.widget.Toolbar

var Toolbar.titleResource: Int
    get() = throw UnsupportedOperationException("titleResource has no getter")
    set(value) = setTitle(value)

var Toolbar.navigationIconResource: Int
    get() = throw UnsupportedOperationException("navigationIconResource has no getter")
    set(value) = setNavigationIcon(value)
