package com.common;

/**
 * Marker interface implemented by BusCom; the value tables live in DimmingArray, ConstantsAc,
 * ConstantsCurtain and ConstantsInstance.
 */
public interface Constants {
}
