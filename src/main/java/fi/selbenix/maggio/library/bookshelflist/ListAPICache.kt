/*
 * Hands every save, delete and read of the list cache to the shared filesystem executor. Reads
 * deliver their result or failure through a Single.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import io.reactivex.Single
import java.io.File

class ListAPICache(private val persistence: ListAPICachePersistence) {
  private val fsExecutor = ExecutorPool.fsExecutor

  constructor(file: File) : this(ListAPICacheFile(file))

  fun cache(data: String) {
    fsExecutor.execute {
      persistence.save(data)
    }
  }

  fun delete() {
    fsExecutor.execute {
      persistence.delete()
    }
  }

  fun read(): Single<String> {
    return Single.create({ subscriber ->
      fsExecutor.execute {
        try {
          // A null from persistence throws on !! and, like any read exception, reaches the
          // subscriber as an error.
          subscriber.onSuccess(persistence.read()!!)
        } catch (e: Exception) {
          subscriber.onError(e)
        }
      }
    })
  }
}
