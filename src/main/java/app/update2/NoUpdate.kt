package app.update2

/** The update check found nothing to offer. */
object NoUpdate : UpdateInfo
