package com.renvivex.ui.qrcodegen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
}
