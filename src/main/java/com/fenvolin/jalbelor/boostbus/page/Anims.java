package com.fenvolin.jalbelor.boostbus.page;

import com.fenvolin.jalbelor.boostbus.R;

/**
 * Page transitions: the enter and exit animation of a page being opened. NONE has none.
 */
public enum Anims {
    DEFAULT(R.anim.slide_right_in, R.anim.slide_left_out),
    NONE;

    private final int[] animations;

    Anims(int... animations) {
        this.animations = animations;
    }

    public int[] getAnimations() {
        return animations;
    }
}
