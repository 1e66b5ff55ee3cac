/*
 * Declares an empty model type with no fields or methods.
 */
package com.jalteno.models;

public class VerifyCoinPurchaseModel {
}
