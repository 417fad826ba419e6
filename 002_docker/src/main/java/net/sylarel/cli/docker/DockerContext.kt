package net.sylarel.cli.docker

import com.sun.jna.Platform
import com.sun.security.auth.module.UnixSystem
import java.nio.file.Files
import java.nio.file.Path
import net.sylarel.cli.PortDetector
import net.sylarel.cli.home

/**
 * What the compose services share: the host ports, the user's home and the user to run as.
 */
class DockerContext(val portDetector: PortDetector, val requiresPlatform: Boolean) {
    val home: Path = home()

    /**
     * On Linux and macOS the containers run as the user, so the files they write to the bind
     * mounts stay the user's.
     */
    val userDefinitions: Map<String, Any> by lazy {
        if (Platform.isWindows()) emptyMap() else UnixSystem().let { mapOf("user" to "${it.uid}:${it.gid}") }
    }

    fun createDirectory(path: Path) {
        Files.createDirectories(path)
    }
}
