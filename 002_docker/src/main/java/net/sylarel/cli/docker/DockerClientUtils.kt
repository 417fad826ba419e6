/*
 * Builds docker-java client settings and clients. The settings start from docker-java's default
 * config builder, with a fixed TCP daemon address on Windows. The client pairs those settings with
 * an Apache HTTP transport aimed at the same host.
 */
package net.sylarel.cli.docker

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.core.DefaultDockerClientConfig
import com.github.dockerjava.core.DockerClientConfig
import com.github.dockerjava.core.DockerClientImpl
import com.github.dockerjava.httpclient5.ApacheDockerHttpClient
import com.github.dockerjava.transport.DockerHttpClient
import com.sun.jna.Platform

internal fun createDockerClientConfig(windowsOs: Boolean = Platform.isWindows()): DockerClientConfig {
    val configBuilder = DefaultDockerClientConfig.createDefaultConfigBuilder()
    if (windowsOs) {
        // On Windows, the host is set to the daemon's plain TCP port on localhost instead of the
        // builder's default.
        configBuilder.withDockerHost("tcp://localhost:2375")
    }
    return configBuilder.build()
}

/**
 * The default httpClient reads its host and SSL settings from config, so a caller that passes only
 * a custom config still gets a matching transport.
 */
internal fun createDockerClient(
    config: DockerClientConfig = createDockerClientConfig(),
    httpClient: DockerHttpClient = ApacheDockerHttpClient.Builder()
            .dockerHost(config.dockerHost)
            .sslConfig(config.sslConfig)
            .build()
): DockerClient {
    return DockerClientImpl.getInstance(config, httpClient)
}
