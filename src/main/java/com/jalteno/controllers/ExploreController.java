/*
 * Declares an empty controller class with no fields or methods.
 */
package com.jalteno.controllers;

public class ExploreController {
}
