/*
 * Adds a nullable list of PictureResponse that only the class itself may assign.
 */
package info.obvobex.driverapp.network

import info.obvobex.formslib.models.PictureResponse

class FormUploadResponse : StsaApiResponse() {
    var pictureResponseLocators: List<PictureResponse>? = null
        private set
}
