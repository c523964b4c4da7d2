package fr.ac6.mcu.ide.core;

/**
 * CMSIS System View Description reference of a target part (not read by the plug-in yet).
 */
public class Svd {
}
