package fi.selbenix.maggio.library.util

import java.io.File

fun File.toFileUrl(): String =
    toURI().let { "${it.scheme}://${it.path}" }
