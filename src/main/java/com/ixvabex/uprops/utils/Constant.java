/*
 * Holds one shared integer constant, a deposit multiple of three.
 */
package com.ixvabex.uprops.utils;

/**
 * 定义常量
 *
 */
public class Constant {
    public static final int depositMultiple = 3;
}
