/*
 * Lists the possible outcomes of a back press, from dismissing an error to exiting.
 */
package app.lifecycle;

public enum BackPressAction {
    DismissErrorAndGoBack,
    WebViewGoBack,
    ShowExitHint,
    ExitApp
}
