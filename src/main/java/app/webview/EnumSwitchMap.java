package app.webview;

import state.LoadState;
import state.ViewState;

/**
 * Each table maps an enum ordinal to a switch case. Only ordinal 2 maps to case 1; every other
 * ordinal stays 0.
 */
public abstract class EnumSwitchMap {
    public static final int[] $SwitchMap$state$ViewState;
    public static final int[] $SwitchMap$state$LoadState;

    static {
        int[] viewStates = new int[ViewState.values().length];
        try {
            viewStates[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$state$ViewState = viewStates;
        int[] loadStates = new int[LoadState.values().length];
        try {
            loadStates[2] = 1;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$state$LoadState = loadStates;
    }
}
