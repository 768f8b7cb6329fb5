/*
 * Size, rotation in degrees, facing and format of a captured picture. As a data class it compares
 * by value.
 */
package image

import config.CameraFacing
import config.ImageFormat

data class ImageMetadata(val width: Int, val height: Int, val rotation: Int, val facing: CameraFacing, val format: ImageFormat)
