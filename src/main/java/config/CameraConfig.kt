/*
 * Camera facing and image format values carried in ImageMetadata.
 */
package config

enum class CameraFacing { BACK, FRONT }

enum class ImageFormat { JPEG }
