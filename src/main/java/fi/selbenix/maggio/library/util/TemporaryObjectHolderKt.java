package fi.selbenix.maggio.library.util;

/**
 * Keys for objects held temporarily, e.g. during login flows.
 */
public final class TemporaryObjectHolderKt {

    /**
     * Keys are plain strings, so each one must stay distinct from the others.
     */
    public final static String KEY_OAUTH_SESSION_TYPE = "OauthSessionType";

    public final static String KEY_OAUTH2_SESSION_TYPE = "Oauth2SessionType";
    public final static String KEY_CURRENTLY_OPEN_ARTICLE = "ArticleContext";
}
