// Stand-in for Firebase's ktx entry point (com.google.firebase.ktx, firebase is not served): the receiver of the service extensions.
package com.google.firebase.ktx

object Firebase
