package app.links

/** Where UrlClassifier.classify sends a URL. */
interface UrlRouteResult

/** Trusted site and https payment pages: loaded in the app's WebView. */
object InAppWebRoute : UrlRouteResult

/** Google and GitHub sign-in pages. */
object AuthRoute : UrlRouteResult

/** Payment-app, intent, mailto, tel and sms links: handed to another app. */
object IntentRoute : UrlRouteResult

/** Any other http(s) page: opened in the browser. */
object ExternalBrowserRoute : UrlRouteResult

/** Blank text, unknown schemes and URLs that do not parse. */
object UnknownRoute : UrlRouteResult
