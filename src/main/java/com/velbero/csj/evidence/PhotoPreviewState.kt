/*
 * A photo preview's state: loading, success holding the decoded image, or failure with its reason.
 */
package com.velbero.csj.evidence

internal sealed interface PhotoPreviewState<out Image> {
    data object Loading : PhotoPreviewState<Nothing>
    data class Success<Image>(val image: Image) : PhotoPreviewState<Image>
    data class Failure(val reason: PhotoPreviewFailure) : PhotoPreviewState<Nothing>
}
