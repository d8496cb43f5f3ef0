package fi.selbenix.common.utils

/** The commit of the SDK sources that this build was made from; none is recorded here. */
fun richieSdkGitCommitHash(): String? = null
