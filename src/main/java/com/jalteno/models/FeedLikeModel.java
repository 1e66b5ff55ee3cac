/*
 * Declares an empty model class with no fields or methods.
 */
package com.jalteno.models;

public class FeedLikeModel {
}
