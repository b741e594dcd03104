// Stand-in for Firebase ML Vision's FirebaseVisionImage (firebase-ml-vision is not served): holds the bitmap to read.
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap

class FirebaseVisionImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap) = FirebaseVisionImage(bitmap)
    }
}
