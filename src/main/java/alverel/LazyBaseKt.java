/*
 * Declares an empty package-private class with no fields or methods.
 */
package alverel;

class LazyBaseKt {
}
