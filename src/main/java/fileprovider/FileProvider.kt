package fileprovider

import android.content.Context
import java.io.File

// the authority and its roots, each name to its canonical directory
class RootMapping(val authority: String, val roots: Map<String, File>)

object RootPaths {
    /**
     * Canonical directories, so a file's canonical path can be compared against them.
     */
    @JvmStatic
    fun forAuthority(context: Context, authority: String): RootMapping =
        RootMapping(authority, mapOf("files" to context.filesDir.canonicalFile, "cache" to context.cacheDir.canonicalFile))

    /**
     * Removes at most one slash: "a//" becomes "a/".
     */
    @JvmStatic
    fun stripTrailingSlash(path: String): String = path.removeSuffix("/")
}
