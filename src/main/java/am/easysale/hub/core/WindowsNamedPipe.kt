package am.easysale.hub.core

/**
 * The local named pipe path for [pipeId], for example \\.\pipe\easysale-hub.
 */
fun windowsNamedPipePath(pipeId: String): String = "\\\\.\\pipe\\$pipeId"
