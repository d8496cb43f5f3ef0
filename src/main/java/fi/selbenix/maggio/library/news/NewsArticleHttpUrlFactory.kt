package fi.selbenix.maggio.library.news

import java.net.URI

object NewsArticleHttpUrlFactory {

    fun appAsset(port: Int, path: String, folder: String? = null): String {
        return appAssets(port, folder) + path
    }

    fun articleUrl(port: Int, article: NewsArticle): String {
        return articleUrl(port, article.publisherId, article.contentHash)
    }

    /**
     * Appends the URI's string form after the assets directory.
     */
    fun appAsset(port: Int, path: URI, folder: String? = null): String {
        return appAssets(port, folder) + path
    }

    fun articleUrl(port: Int, publisherId: String, contentHash: String?): String {
        val sb = StringBuilder()
        sb.append(prefix(port))
        sb.append(NewsArticleHttpServer.encode(publisherId))
        sb.append("/")
        if (contentHash != null) {
            sb.append(NewsArticleHttpServer.encode(contentHash))
        } else {
            sb.append("_")
        }
        sb.append("/")
        return sb.toString()
    }

    fun appAssets(port: Int, folder: String? = null): String {
        val sb = StringBuilder()
        sb.append(prefix(port))
        sb.append("global/")
        if (folder != null) {
            sb.append(folder)
        }
        sb.append("app-assets/")
        return sb.toString()
    }

    // Example
    // Just call it with publisherId and contentHash
    // NewsArticleHttpUrlFactory.articleAssets(port, publisherId, contentHash)  -> http://localhost:2234/general/12323%2Fa1234/app-assets/
    // If it is used in a TOC, you have to pass in the suffix of the specific TOC
    // NewsArticleHttpUrlFactory.articleAssets(port, publisherId, contentHash, <TOC-base-url>/)  -> http://localhost:2234/general/12323%2Fa1234/<TOC-base-url>/app-assets/
    fun articleAssets(port: Int, publisherId: String, contentHash: String?, suffix: String? = null): String {
        val sb = StringBuilder()
        sb.append(articleUrl(port,publisherId,contentHash))
        if(suffix != null) {
            sb.append(suffix)
        }
        sb.append("app-assets/")
        return sb.toString()
    }

    private fun prefix(port: Int): String {
        return "http://localhost:$port/"
    }
}
