package com.google.android.material.bottomsheet;

/**
 * Stand-in for Material's BottomSheetBehavior, which TextDirectionChecker can hold as its
 * heuristic; no member of it is called.
 */
public final class BottomSheetBehavior {
}
