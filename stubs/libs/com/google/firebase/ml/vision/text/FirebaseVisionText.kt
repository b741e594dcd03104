// Stand-in for Firebase ML Vision's FirebaseVisionText (firebase-ml-vision is not served): the text read from an image.
package com.google.firebase.ml.vision.text

class FirebaseVisionText internal constructor(val text: String)
