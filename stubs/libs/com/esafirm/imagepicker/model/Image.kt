// Stand-in for the esafirm image picker's Image (com.esafirm:image-picker is not served): a picked image's file path.
package com.esafirm.imagepicker.model

class Image(val path: String)
