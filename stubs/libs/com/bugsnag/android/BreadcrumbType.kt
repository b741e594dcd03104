// Stand-in for Bugsnag's BreadcrumbType (com.bugsnag.android): the kinds of breadcrumb logged.
package com.bugsnag.android

enum class BreadcrumbType { MANUAL, REQUEST }
