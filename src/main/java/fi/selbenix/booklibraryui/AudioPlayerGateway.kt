package fi.selbenix.booklibraryui

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The state of the book library's audio player, for the mini players in the app's top bars.
 */
class AudioPlayerGateway {
    enum class PlaybackState { STOPPED, PLAYING, PAUSED }

    /**
     * Starts as STOPPED, and as a BehaviorSubject it hands each new subscriber the latest state at
     * once.
     */
    private val stateSubject = BehaviorSubject.createDefault(PlaybackState.STOPPED)

    val state: Observable<PlaybackState> = stateSubject

    fun stop() {
        stateSubject.onNext(PlaybackState.STOPPED)
    }
}
