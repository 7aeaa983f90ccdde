/*
 * The two weighing modes that setWeightMode can choose between.
 */
package com.ixreno.mylibrary.interfaces;

public enum WeightMode {
    ANIMAL,
    BLANCE
}
