package com.growthpush.view;

/**
 * Stand-in for GrowthPush's dialog types: how AlertActivity shows a push; none shows no dialog.
 */
public enum DialogType {
    none
}
