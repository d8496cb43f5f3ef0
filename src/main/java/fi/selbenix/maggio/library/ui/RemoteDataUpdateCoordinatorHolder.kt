package fi.selbenix.maggio.library.ui

/**
 * The one coordinator of remote data updates.
 */
internal object RemoteDataUpdateCoordinatorHolder {
    /**
     * Created once, when the holder is first used.
     */
    val remoteDataUpdateCoordinator = RemoteDataUpdateCoordinator()
}
