package touch;

import com.google.android.material.chip.Chip;

import ui.chip.ChipAccessibilityHost;

/**
 * Stand-in for Material's Chip touch helper: the accessibility host of one chip's virtual views
 * (0 the chip's body, 1 its close icon).
 */
public class ChipTouchDelegate extends ChipAccessibilityHost {
    public final Chip chip;

    public ChipTouchDelegate(Chip chip) {
        super(chip);
        this.chip = chip;
    }
}
