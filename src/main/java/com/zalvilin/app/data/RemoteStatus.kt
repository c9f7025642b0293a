package com.zalvilin.app.data

/** Estado do controle remoto: pareamento e último comando recebido. */
data class RemoteStatus(val paired: Boolean, val command: RemoteCommand?)
