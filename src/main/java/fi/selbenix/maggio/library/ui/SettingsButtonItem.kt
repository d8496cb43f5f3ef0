package fi.selbenix.maggio.library.ui

/**
 * An entry of a settings button group: a button, or the progress of a running operation.
 */
interface SettingsButtonItem
