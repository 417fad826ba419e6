package net.sylarel.cli.pkg

import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

object ZipFileReader {
    /**
     * The extensions of the archives that are read as nested archives.
     */
    val EXTENSIONS = setOf("jar", "cpk", "cpb", "cpi")

    /**
     * Calls the callback for each entry, with the nested path of the archive holding it, then
     * walks into the entry when it is a nested archive.
     *
     * @return true when a callback returned true, which stops the walk.
     */
    fun onEntry(input: InputStream, path: Path, callback: (ZipEntry, InputStream, NestedPath) -> Boolean): Boolean =
        onEntry(input, NestedPath(path), callback)

    /**
     * Walks the package file at the path; a missing or unreadable file is a FileNotFoundException.
     */
    fun onEntry(path: Path, callback: (ZipEntry, InputStream, NestedPath) -> Boolean): Boolean {
        if (!Files.isReadable(path)) {
            throw FileNotFoundException("File not found: $path")
        }
        return Files.newInputStream(path).buffered().use { onEntry(it, path, callback) }
    }

    private fun onEntry(input: InputStream, parent: NestedPath, callback: (ZipEntry, InputStream, NestedPath) -> Boolean): Boolean {
        // Not closed: closing it would close the stream of the archive that holds it.
        val zip = ZipInputStream(input)
        while (true) {
            val entry = zip.nextEntry ?: return false
            if (callback(entry, zip, parent)) return true
            if (entry.filenameExtension() in EXTENSIONS && onEntry(zip, parent.append(entry.name), callback)) return true
        }
    }
}

/**
 * The chain from a package file down to one of its entries, e.g. "app.cpb!/lib/a.jar!/A.class".
 */
class NestedPath(private val path: Path, private val names: List<String> = emptyList()) {
    fun append(name: String) = NestedPath(path, names + name)

    val fullPath: String get() = (listOf(path.toString()) + names).joinToString("!/")

    override fun toString() = fullPath
}

fun InputStream.consume() {
    transferTo(OutputStream.nullOutputStream())
}

fun ZipEntry.filenameExtension(): String = name.substringAfterLast('/').substringAfterLast('.', "").lowercase()
