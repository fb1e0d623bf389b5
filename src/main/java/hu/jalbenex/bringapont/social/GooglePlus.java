/*
 * An empty class with no fields or methods.
 */
package hu.jalbenex.bringapont.social;

public class GooglePlus {
}
