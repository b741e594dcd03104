// Stand-in for Firebase ML Vision (firebase-ml-vision is not served): the entry point to the text recogniser.
package com.google.firebase.ml.vision

import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer

class FirebaseVision private constructor() {
    val onDeviceTextRecognizer = FirebaseVisionTextRecognizer()

    companion object {
        private val shared by lazy { FirebaseVision() }

        @JvmStatic
        fun getInstance(): FirebaseVision = shared
    }
}
