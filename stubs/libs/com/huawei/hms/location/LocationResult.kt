// Stand-in for HMS location's LocationResult (com.huawei.hms, not served).
package com.huawei.hms.location

import android.location.Location

class LocationResult(val lastLocation: Location)
