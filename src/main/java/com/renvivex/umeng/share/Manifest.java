package com.renvivex.umeng.share;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
}
