package fr.ac6.mcu.ide.core;

/**
 * A peripheral of a target part (not read by the plug-in yet).
 */
public class Peripheral {
}
