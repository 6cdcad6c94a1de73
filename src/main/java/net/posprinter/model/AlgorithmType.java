package net.posprinter.model;

/**
 * How grey becomes black or white: None cuts at mid grey, Threshold at the bitmap's own mean brightness
 */
public enum AlgorithmType {
    None,
    Threshold
}
