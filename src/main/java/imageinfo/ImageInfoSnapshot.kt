/*
 * Immutable image metadata: tags, a dynamic range profile and a timestamp.
 */
package imageinfo

class ImageInfoSnapshot(val tags: Any?, val dynamicRange: Long, val timestamp: Long)
