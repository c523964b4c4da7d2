package fr.ac6.mcu.ide.core.svd;

/**
 * CMSIS device parsed from an SVD file (not read by the plug-in yet).
 */
public class Device {
}
