package net.sylarel.cli

import com.fasterxml.jackson.databind.ObjectMapper
import java.nio.file.Files
import java.nio.file.Path
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

private val objectMapper = ObjectMapper()

/**
 * Dumps in block style, so maps and lists are written one entry per line.
 */
fun createYaml(): Yaml = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

/**
 * An empty file gives an empty map.
 */
fun read(yaml: Yaml, path: Path): Map<String, Any?> =
    Files.newBufferedReader(path).use { yaml.load<Map<String, Any?>>(it) } ?: emptyMap()

fun write(yaml: Yaml, path: Path, map: Map<String, Any?>) {
    Files.newBufferedWriter(path).use { yaml.dump(map, it) }
}

/**
 * Writes the value as JSON on a single line.
 */
fun toJson(value: Any?): String = objectMapper.writeValueAsString(value)
