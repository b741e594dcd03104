// Stand-in for Firebase ML Vision's text recogniser (firebase-ml-vision is not served): no recogniser is served, so every image reads as no text.
package com.google.firebase.ml.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import com.google.firebase.ml.vision.common.FirebaseVisionImage

class FirebaseVisionTextRecognizer internal constructor() {
    // A finished Task: its success listeners are called on the main thread.
    @Suppress("UNUSED_PARAMETER")
    fun processImage(image: FirebaseVisionImage): Task<FirebaseVisionText> = Tasks.forResult(FirebaseVisionText(""))
}
